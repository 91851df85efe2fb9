package com.garrobex.mobile.playMusic;

/** 
 * Permission names declared in the manifest.
 */ 
public final class Manifest { 
 public static final class permission { 
  public static final String C2D_MESSAGE="com.garrobex.mobile.playMusic.permission.C2D_MESSAGE";
 } 
}

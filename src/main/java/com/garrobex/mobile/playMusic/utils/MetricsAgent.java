/*
 * Holds an empty MetricsAgent class with no fields or methods.
 */
package com.garrobex.mobile.playMusic.utils;

public class MetricsAgent 
{
}

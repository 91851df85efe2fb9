/*
 * Lets the user choose a picture from the gallery or take one with the camera, and returns it
 * resized as a Bitmap in EXTRA_BITMAP. onCreate shows a choice dialog, and picking an option
 * starts the gallery or camera activity while cancelling finishes with no result. onActivityResult
 * turns either outcome into a content URI; a camera image is first inserted into the media store.
 * getResizedBitmap then decodes that URI to the requested size.
 */
package com.garrobex.mobile.playMusic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.playMusic.Constants;
import com.garrobex.mobile.playMusic.R;

public class PickImageActivity extends NoAuthMetricsActivity
{
   public static final String EXTRA_BITMAP = "com.garrobex.mobile.playMusic.ui.BITMAP";
   public static final String EXTRA_IMAGE_WIDTH = "com.garrobex.mobile.playMusic.ui.IMAGE_WIDTH";
   public static final String EXTRA_IMAGE_HEIGHT = "com.garrobex.mobile.playMusic.ui.IMAGE_HEIGHT";

   public static final int IMAGE_GALLERY = 0;
   public static final int IMAGE_CAMERA = 1;

   /**
    * These sizes are used when the caller passes no size extras.
    */
   private static final int DEFAULT_IMAGE_WIDTH = 195;
   private static final int DEFAULT_IMAGE_HEIGHT = 195;
   public static final int SET_ICON_DIALOG = 110;

   private int mImageWidth = DEFAULT_IMAGE_WIDTH;
   private int mImageHeight = DEFAULT_IMAGE_HEIGHT;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      mImageWidth = intent.getIntExtra(EXTRA_IMAGE_WIDTH, DEFAULT_IMAGE_WIDTH);
      mImageHeight = intent.getIntExtra(EXTRA_IMAGE_HEIGHT, DEFAULT_IMAGE_HEIGHT);
      // The dialog is shown only on first creation, since a managed dialog is restored by the
      // activity after recreation.
      if (savedInstanceState == null)
         showDialog(SET_ICON_DIALOG);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK)
      {
         Uri selectedImageUri = null;
         switch (requestCode)
         {
            case Constants.IMAGE_GALLERY_ACTIVITY:
               selectedImageUri = data.getData();
               break;

            case Constants.IMAGE_CAMERA_ACTIVITY:
               // The camera returns its picture in the "data" extra. Inserting it into the media
               // store gives a URI, so both sources share one decoding path. A null or empty
               // result leaves no URI and no result.
               Bitmap bm = (Bitmap) data.getExtras().get("data");
               String strUri = MediaStore.Images.Media.insertImage(getContentResolver(), bm, null, null);
               if (!StringUtil.isNullOrEmpty(strUri))
                  selectedImageUri = Uri.parse(strUri);
               break;
            default:

         }

         if (selectedImageUri != null)
         {
            Bitmap bitmap = getResizedBitmap(selectedImageUri);
            if (bitmap != null)
            {
               Intent intent = new Intent();
               intent.putExtra(EXTRA_BITMAP, bitmap);
               setResult(RESULT_OK, intent);
            }
         }
      }
      // Finishes in every case. A result is set only when a bitmap was obtained.
      finish();
   }

   /**
    * Based upon device capabilities, fetch the proper resource array to make up the options for the image picker (camera vs non camera devices)
    * 
    * @return Resource id of array to set for image picker options
    */
   private int getImagePickerChoicesResourceBasedOnDeviceCapabilities()
   {
      // Both arrays must list the gallery first and the camera second, because the clicked index
      // is matched against IMAGE_GALLERY (0) and IMAGE_CAMERA (1).
      if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
      {
         return R.array.imagePickerChoices;
      }

      return R.array.imagePickerChoicesNoCamera;
   }

   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch (id)
      {
         case SET_ICON_DIALOG:
            dialog = new AlertDialog.Builder(PickImageActivity.this)
                  .setItems(getImagePickerChoicesResourceBasedOnDeviceCapabilities(), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int option)
                     {
                        switch (option)
                        {
                           case IMAGE_GALLERY:
                              Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                              startActivityForResult(gallery, Constants.IMAGE_GALLERY_ACTIVITY);
                              break;
                           case IMAGE_CAMERA:
                              Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                              startActivityForResult(camera, Constants.IMAGE_CAMERA_ACTIVITY);
                              break;
                           default:
                        }
                     }
                  }).setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                        finish();
                     }
                  }).create();
            break;
         default:
            dialog = null;
      }
      return dialog;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
   }

   /**
    * The image is decoded twice. The first pass reads only the bounds, and the second decodes with
    * a subsample factor worked out from them.
    */
   public Bitmap getResizedBitmap(Uri imageUri)
   {
      Bitmap resized_bm = null;
      // Only the width is used as the target for the image's shorter side.
      int requestedSize = mImageWidth;
      try
      {
         byte[] byteArray = new byte[16384];
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inTempStorage = byteArray;
         options.inJustDecodeBounds = true;
         InputStream boundsStream = getContentResolver().openInputStream(imageUri);
         try
         {
            BitmapFactory.decodeStream(boundsStream, null, options);
         } finally
         {
            boundsStream.close();
         }
         int width, height;
         width = options.outWidth;
         height = options.outHeight;
         int originalSize = Math.min(height, width);
         options.inJustDecodeBounds = false;
         if (originalSize > requestedSize)
         {
            // The decoder rounds the sample factor down to a power of two. For a 1000x800 image
            // and size 195, originalSize is 800 and the factor is 4, giving about 250x200. The
            // scale factor 0.24375 then gives a width of 243 and a height of 195.
            options.inSampleSize = originalSize / requestedSize;
            float scalingFactor = ((float) requestedSize / originalSize);
            width = (int) (width * scalingFactor);
            height = (int) (height * scalingFactor);
         }
         Bitmap bm;
         InputStream imageStream = getContentResolver().openInputStream(imageUri);
         try
         {
            bm = BitmapFactory.decodeStream(imageStream, null, options);
         } finally
         {
            imageStream.close();
         }
         // A square target is cut from the centre of the decoded bitmap without scaling. From
         // 250x200 with 195, x is 27 and y is 2. An axis shorter than the target is kept whole.
         if (mImageWidth == mImageHeight)
         {
            width = mImageWidth;
            int x = (bm.getWidth() - mImageWidth) / 2;
            if (x < 0)
            {
               x = 0;
               width = bm.getWidth();
            }

            height = mImageHeight;
            int y = (bm.getHeight() - mImageHeight) / 2;
            if (y < 0)
            {
               y = 0;
               height = bm.getHeight();
            }
            resized_bm = Bitmap.createBitmap(bm, x, y, width, height);
         } else
            resized_bm = Bitmap.createScaledBitmap(bm, width, height, true);
      } catch (Exception e)
      {
         Log.w("PickImageActivity", "Could not load image", e);
      }
      return resized_bm;
   }
}

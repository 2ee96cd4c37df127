/*
 * Shows a counter's photos as thumbnails in the activity's photo strip. addPhoto can first shrink
 * the file with resizePhoto, record it through PhotoDAO against the counter and start the
 * automatic upload. It then inflates a thumbnail whose bitmap setPic decodes at a reduced sample
 * size. Each thumbnail's drop button removes the photo through PhotoDAO along with its view, and
 * hides the strip once it is empty.
 */
package com.sydatec.eco_link2.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.PhotoDAO;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class UtilsPhoto {

    /**
     * Add the image in Layout
     *
     * @param activity Activity
     * @param path     Path of the file
     * @param resize   Option if the image must be resize for upload
     */
    public static void addPhoto(final Activity activity, String path, Counter mCounter, boolean resize) {
        File f = new File(path);
        // A missing file adds nothing and records nothing.
        if (!f.exists()){
            return;
        }

        if (resize){
            // Shrinking comes before the DAO record, so the stored file is already the reduced
            // one.
            resizePhoto(f);
            // With BluetoothService.BOUCHON set, the file is still resized but neither recorded
            // nor uploaded.
            if (!BluetoothService.BOUCHON) {
                PhotoDAO mPhotoDao = new PhotoDAO(activity);
                mPhotoDao.open();
                mPhotoDao.addFile(new File(path), mCounter.getId_DAO());
                mPhotoDao.close();
                Utils.start_auto_upload();
            }
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup imageContainer = (ViewGroup) activity.findViewById(R.id.image_container);
        // Inflating against the container gives the item its layout parameters, while attaching it
        // is left to addView below.
        View imageView = inflater.inflate(R.layout.photo_item, imageContainer, false);

        activity.findViewById(R.id.horizontalScrollViewPhoto).setVisibility(View.VISIBLE);
        ImageView photoImageView = (ImageView) imageView.findViewById(R.id.photo);
        ImageView photoImageDrop = (ImageView) imageView.findViewById(R.id.drop_photo);

        // The click handler reads the File back from the button's tag.
        photoImageDrop.setTag(f);

        imageContainer.addView(imageView);

        // These are fixed pixel targets, so the measuring branch in setPic is not used here.
        setPic(activity, path, photoImageView, 384, 336);

        photoImageDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File res = (File) view.getTag();
                PhotoDAO mPhotoDao = new PhotoDAO(activity);
                mPhotoDao.open();
                mPhotoDao.removePhoto(res);
                mPhotoDao.close();

                // The button's parent is taken as the thumbnail item and its grandparent as the
                // strip container.
                ViewGroup p = (ViewGroup) view.getParent().getParent();

                p.removeView((ViewGroup) view.getParent());
                Utils.removeAllChildViews((ViewGroup) view.getParent());

                // The strip is hidden once its last thumbnail is gone.
                if (p.getChildCount() == 0) {
                    View v = activity.findViewById(R.id.horizontalScrollViewPhoto);
                    v.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Show the scaled image in the Layout.
     *
     * @param activity  Activity
     * @param mCurrentPhotoPath Path of the file
     * @param mImageView        ImageView
     * @param targetW           define width
     * @param targetH           define height
     */
    private static void setPic(Activity activity, String mCurrentPhotoPath, ImageView mImageView, int targetW, int targetH) {
        final float scale = activity.getResources().getDisplayMetrics().density;

        if (targetW == 0 || targetH == 0) {
            mImageView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            targetW = mImageView.getMeasuredWidth();
            targetH = mImageView.getMeasuredHeight();
        }

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Each side uses integer division and the smaller ratio wins: a 1920x1080 photo into
        // 384x336 gives min(5, 3) = 3. A photo smaller than the target gives 0, which the decoder
        // treats like 1.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Resize the image to the preference size if it is greater
     *
     * @param photo Photo to resize
     */
    public static void resizePhoto(File photo) {
        int height, width, MaxDef = 1920;

        Bitmap bMapScaled, bMap = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // A missing or undecodable file is left as it is.
        if (bMap == null) return;
        width = bMap.getWidth();
        height = bMap.getHeight();

        // Only images whose longer side exceeds 1920 px are rewritten, with both sides divided by
        // the same ratio, so 3840x2160 becomes 1920x1080.
        if (Math.max(width, height) > MaxDef) {
            if (height < width) {
                height = (int) (height / ((double) width / MaxDef));
                width = MaxDef;
            } else {
                width = (int) (width / ((double) height / MaxDef));
                height = MaxDef;
            }

            bMapScaled = Bitmap.createScaledBitmap(bMap, width, height, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The rewritten file is a JPEG at quality 90 whatever its original format, and its
            // path stays the same.
            bMapScaled.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            // Written beside the photo first, so a failed write keeps the original.
            File resized = new File(photo.getPath() + ".tmp");
            try {
                FileOutputStream fo = new FileOutputStream(resized);
                fo.write(bytes.toByteArray());
                fo.close();
                photo.delete();
                resized.renameTo(photo);
            } catch (Exception e) {
                // Any exception is absorbed here, so the caller gets no sign that the resize
                // failed.
                resized.delete();
            }
        }
    }
}

/*
 * Edits the user's profile, a display name and an avatar picture, and shows the app's version. The
 * name is saved and announced on every edit, and the avatar can come from a camera shot, a picked
 * image or one of two bundled defaults. Every picture source passes through cropBitmap, which
 * center-crops to a square and scales to 500 by 500, and then saveAvatar, which stores it in
 * Prefs, pushes the encoded form to rtc(), notifies MainActivity and sends a local AVATAR_UPDATED
 * broadcast. A camera shot goes to a temp file whose path survives recreation through the saved
 * state, and the file is deleted once it has been loaded.
 */
package at.bramenex.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;
import at.bramenex.app.utils.Prefs;
import at.bramenex.app.utils.UserPicture;
import at.bramenex.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SettingsProfileView extends Fragment
{
    private static final String TAG = "SettingsProfileView";
    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_LOAD    = 2;

    private EditText mName;
    private ImageView mAvatarView;
    private Bitmap mAvatar;
    /**
     * Temp file the camera writes into; set before the capture intent starts and read back in
     * onActivityResult.
     */
    private File mFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // A camera result can reach a recreated fragment; the file comes back from the saved state.
        if (savedInstanceState != null && savedInstanceState.getString("file") != null) {
            mFile = new File(savedInstanceState.getString("file"));
        }

        // Icon font loaded from the app's assets and applied to the four picture buttons so their
        // labels render as glyphs.
        Typeface font = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        final Prefs prefs = Prefs.get();

        // ImageView.Avatar
        ImageView avatar = (ImageView)rootView.findViewById(R.id.profile_image);
        Bitmap bm = prefs.getAvatar();
        avatar.setImageBitmap(bm);
        // Kept so the button handlers and onActivityResult can swap the picture on screen.
        mAvatarView = avatar;

        // EditText.Name
        EditText name = (EditText)rootView.findViewById(R.id.profile_name);
        name.setText(prefs.getName());
        mName = name;

        // Every edit saves the name and pushes it to rtc(), MainActivity and a local broadcast,
        // all under the user id "me". A recreated activity restores the text before its rtc()
        // exists; that client then starts with the saved name.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = s.toString();
                prefs.setName(name);
                MainActivity activity = (MainActivity)getActivity();
                if (activity.rtc() != null) activity.rtc().updateName(name);
                activity.onDCUpdateName("me", name);
                Intent intent = new Intent("at.bramenex.app.intent.NAME_UPDATED");
                intent.putExtra("userid", "me");
                intent.putExtra("name", name);
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
            }
        });

        // Button.Snapshot
        Button snapshotBtn = (Button)rootView.findViewById(R.id.profile_snapshot);
        snapshotBtn.setTypeface(font);
        snapshotBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Snapshot");

                try
                {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if(takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // The temp file gets a random name with the given prefix and a .jpg suffix
                        // in the shared pictures folder, where the camera app can write to it.
                        File filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        File file = File.createTempFile("jumpchat", ".jpg", filePath);
                        mFile = file;
                        // EXTRA_OUTPUT tells the camera to save the full image into the file
                        // instead of returning a small thumbnail in the result.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        startActivityForResult(takePictureIntent, SettingsProfileView.REQUEST_IMAGE_CAPTURE);
                    }
                }
                catch(Exception ex) {
                    // A failure to create the file or start the camera is only logged; the user
                    // sees nothing.
                    Log.e(TAG, "snapshot error "+ex.toString());
                }
            }
        });

        // Button.Picture
        Button pictureBtn = (Button)rootView.findViewById(R.id.profile_picture);
        pictureBtn.setTypeface(font);
        pictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Picture");
                Intent pickPictureIntent = new Intent(Intent.ACTION_PICK);
                pickPictureIntent.setType("image/*");
                // setAction replaces ACTION_PICK, so the intent goes out as GET_CONTENT for any
                // image type.
                pickPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(pickPictureIntent, REQUEST_IMAGE_LOAD);
            }
        });

        // Button.Male
        Button maleBtn = (Button)rootView.findViewById(R.id.profile_male);
        maleBtn.setTypeface(font);
        maleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Male Picture");
                // The bundled picture goes through the same crop, display and save steps as a user
                // picture.
                mAvatar = cropBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_avatar));
                mAvatarView.setImageBitmap(mAvatar);
                saveAvatar(mAvatar);
            }
        });

        // Button.Female
        Button femaleBtn = (Button)rootView.findViewById(R.id.profile_female);
        femaleBtn.setTypeface(font);
        femaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Female Picture");
                mAvatar = cropBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.default_avatar_female));
                mAvatarView.setImageBitmap(mAvatar);
                saveAvatar(mAvatar);
            }
        });

        // If the package info cannot be read, the version label keeps whatever text the layout
        // gives it.
        try
        {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            // For example versionName 1.2 with versionCode 12 is shown as 1.2/12.
            String versionString = info.versionName+"/"+info.versionCode;

            TextView version = (TextView)rootView.findViewById(R.id.version);
            version.setText(versionString);
        }
        catch(Exception ex) {
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending camera file needs saving here; the name and avatar are already stored in
        // Prefs.
        if (mFile != null) {
            outState.putString("file", mFile.getPath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                try
                {
                    // Relies on mFile, set by the snapshot button or restored from the saved state
                    // in onCreateView.
                    Uri selectedImage = Uri.fromFile(mFile);
                    Bitmap bitmap = new UserPicture(selectedImage, getActivity().getContentResolver()).getBitmap();
                    mAvatar = cropBitmap(bitmap);
                    mAvatarView.setImageBitmap(mAvatar);
                    saveAvatar(mAvatar);
                    // The temp file is deleted only after the picture has been loaded and saved.
                    mFile.delete();
                }
                catch (IOException e) {
                    Log.e(TAG, "Failed to capture image", e);
                    Toast.makeText(getActivity().getApplicationContext(), "Unable to capture image", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if(requestCode == REQUEST_IMAGE_LOAD) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked image arrives as a Uri in the result data and is read through the
                // content resolver.
                Uri selectedImage = data.getData();
                try
                {
                    Bitmap bmp = new UserPicture(selectedImage, getActivity().getContentResolver()).getBitmap();
                    mAvatar = cropBitmap(bmp);
                    mAvatarView.setImageBitmap(mAvatar);
                    saveAvatar(mAvatar);
                }
                catch(IOException e) {
                    Log.e(TAG, "Failed to load image", e);
                    Toast.makeText(getActivity().getApplicationContext(),"Unable to load image", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Downloads the given URL into one fixed cache file, overwriting any earlier download, and
     * returns its absolute path; any IO error returns null instead.
     */
    public String saveBitmap(String src)
    {
        try {
            URL url = new URL(src);
            File file = new File(getActivity().getApplicationContext().getCacheDir(), "avatartmp.jpg");
            file.createNewFile();
            OutputStream out = new FileOutputStream(file);

            int len;
            InputStream in = url.openConnection().getInputStream();
            byte buffer[] = new byte[1024];
            // read returns -1 at end of stream, and each pass writes only the len bytes actually
            // read, up to 1024.
            while ((len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();

            return file.getAbsolutePath();
        }
        catch(IOException e) {
        }

        return null;
    }

    /**
     * Builds a matrix from the EXIF orientation tag of the file at path and returns bm drawn
     * through it. A missing or unreadable tag, or a normal orientation, leaves the matrix at
     * identity, so the picture keeps its size and orientation.
     */
    private Bitmap fixRotation(Bitmap bm, String path) {
        Matrix matrix = new Matrix();

        try
        {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    // Do nothing. The original image is fine.
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // A vertical flip is built as a 180 degree rotation followed by a horizontal
                    // mirror.
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose is a 90 degree rotation followed by a horizontal mirror, which
                    // mirrors the image across its main diagonal.
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    // Transverse is a -90 degree rotation followed by a horizontal mirror, which
                    // mirrors across the other diagonal.
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
            }
        } catch (Exception e) {
            Log.e("Error: " + e.toString());
        }
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    /**
     * Center-crops to a square with the shorter side's length, then scales to 500 by 500. For an
     * 800 by 600 source the x offset is 800/2 - 600/2 = 100, so the square covers x 100 to 699; a
     * square source skips cropping and is only scaled.
     */
    private Bitmap cropBitmap(Bitmap srcBmp)
    {
        Bitmap dstBmp = srcBmp;
        if(srcBmp.getWidth() > srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth()/2-srcBmp.getHeight()/2, 0, srcBmp.getHeight(), srcBmp.getHeight());
        } else if(srcBmp.getWidth() < srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight()/2-srcBmp.getWidth()/2, srcBmp.getWidth(), srcBmp.getWidth());
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(dstBmp, 500, 500, true);

        // The scaled bitmap may be the very same object when no scaling was needed
        if (srcBmp != scaledBitmap) {
            // The source and the cropped bitmap are recycled, so callers must not use srcBmp after
            // this call.
            srcBmp.recycle();
        }
        if (dstBmp != scaledBitmap) {
            dstBmp.recycle();
        }

        return scaledBitmap;
    }

    /**
     * Stores the avatar in Prefs, sends Prefs' encoded form to rtc(), updates MainActivity under
     * the user id "me" and sends AVATAR_UPDATED as a local broadcast. rtc() is called without a
     * null check, so it must exist when this runs.
     */
    private void saveAvatar(Bitmap avatar)
    {
        MainActivity activity = (MainActivity) getActivity();

        Prefs prefs = Prefs.get();
        prefs.setAvatar(avatar);

        activity.rtc().updateAvatar(prefs.getEncodedAvatar());
        activity.onDCUpdateAvatar("me", avatar);

        Intent intent = new Intent("at.bramenex.app.intent.AVATAR_UPDATED");
        intent.putExtra("userid", "me");
        intent.putExtra("avatar", mAvatar);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
    }
}

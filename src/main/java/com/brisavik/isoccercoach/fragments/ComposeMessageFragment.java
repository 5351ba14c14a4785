/*
 * Lets the coach write a message, optionally attach one photo from the camera or the gallery, and
 * post it to the "activities" endpoint. A chosen photo comes back through onActivityResult. There
 * it is decoded to a bitmap and shown, and setEncodedImage resizes it, compresses it to JPEG and
 * Base64-encodes it into encodedImage. mImageAttached, set through setImageAttached, decides which
 * buttons are visible and whether submitMessagePressed sends the encoded image. While the post is
 * in flight, the ViewFlipper swaps the button bar for a progress bar.
 */
package com.brisavik.isoccercoach.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccercoach.ISHttpClient;
import com.brisavik.isoccercoach.R;
import com.brisavik.isoccercoach.Session;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class ComposeMessageFragment extends Fragment {

    protected Button mSubmitButton;
    protected EditText mMessageEditText;
    protected Button mCameraButton;
    protected Button mLibraryButton;
    protected RelativeLayout mButtonBar;
    protected Button mSelectedPhotoButton;
    protected ImageView mSelectedPhotoImageView;
    protected ViewFlipper mViewFlipper;
    protected ProgressBar mProgressBar;

    /**
     * Holds a "file:"-prefixed path to the file the camera writes into. It is set before the
     * camera starts and read when its result arrives.
     */
    String mCurrentPhotoPath;
    static final String KEY_CURRENT_PHOTO_PATH = "KEY_CURRENT_PHOTO_PATH";
    /**
     * These request codes let onActivityResult tell a camera result from a gallery result.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GET_PHOTO_FROM_LIBRARY = 2;

    /**
     * Only meaningful while mImageAttached is true. Detaching does not clear it, so the flag alone
     * decides whether it is sent.
     */
    protected String encodedImage;
    protected boolean mImageAttached;

    public static ComposeMessageFragment newInstance() {
        ComposeMessageFragment fragment = new ComposeMessageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
        if (getArguments() != null) {}
        // Restores the camera file path saved in onSaveInstanceState, so a camera result can still
        // be loaded after the fragment is recreated.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString(KEY_CURRENT_PHOTO_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The app may be killed while the camera is open, and the camera result needs this path.
        outState.putString(KEY_CURRENT_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The resize mode is applied to the host activity's window, so the layout shrinks to make
        // room when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return inflater.inflate(R.layout.fragment_compose_message, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstance) {
        super.onViewCreated(rootView, savedInstance);
        getActivity().getActionBar().setTitle("Message");
        mMessageEditText = (EditText) rootView.findViewById(R.id.compose_view_message_text);
        mCameraButton = (Button) rootView.findViewById(R.id.compose_view_take_photo_button);
        mLibraryButton = (Button) rootView.findViewById(R.id.compose_view_photo_library_button);
        mSelectedPhotoImageView = (ImageView) rootView.findViewById(R.id.compose_view_selected_photo_image_view);
        mSelectedPhotoButton = (Button) rootView.findViewById(R.id.compose_view_selected_photo_button);
        mSubmitButton = (Button) rootView.findViewById(R.id.compose_view_submit_button);
        mButtonBar = (RelativeLayout) rootView.findViewById(R.id.compose_view_button_bar);
        mViewFlipper = (ViewFlipper) rootView.findViewById(R.id.compose_view_flipper);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.compose_view_progress);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitMessagePressed();
            }
        });
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPictureFromCameraPressed();
            }
        });
        mLibraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GET_PHOTO_FROM_LIBRARY);
            }
        });
        // This button removes the attached photo and brings back the camera and library buttons.
        mSelectedPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setImageAttached(false);
            }
        });
        // Every new view starts with no photo attached.
        setImageAttached(false);
        mMessageEditText.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.activityResume(getActivity());
    }

    @Override
    public void onPause() {
        Analytics.activityPause(getActivity());
        super.onPause();
        // Hides the keyboard using the window token of whatever view has focus. If nothing has
        // focus, there is no token and the step is skipped.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Works as a toggle: with no photo attached it opens the camera, if the device has one; with a
     * photo attached it removes the photo instead.
     */
    public void getPictureFromCameraPressed() {
        if (!mImageAttached) {
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                dispatchTakePictureIntent();
            }
            else {
                Toast.makeText(getActivity(), "Camera not detected on your device", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            mImageAttached = false;
            setImageAttached(false);
        }
    }

    /**
     * If no app can handle the capture intent, nothing happens and no message is shown. If the
     * output file cannot be created, a toast is shown and the camera is not started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), "failed to take picture", Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image into this file. The result
                // handler therefore reads the file through mCurrentPhotoPath and never looks at
                // the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    private File createImageFile() throws IOException {
        // createTempFile adds random digits between the timestamped prefix and ".jpg", so two
        // photos taken in the same second still get different names. The file is created in the
        // shared public Pictures directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // The "file:" prefix makes Uri.parse in onActivityResult produce a file URI. The camera
        // result depends on this path, so onSaveInstanceState keeps it.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // store image in encoded data string for later posting
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // This check only warns. Loading is still attempted, and a failure there is caught
            // below.
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Toast.makeText(getActivity().getApplicationContext(), "unable to access external storage", Toast.LENGTH_LONG).show();
            }
            Uri selectedImage = Uri.parse(mCurrentPhotoPath);
            // Tells content observers that this URI has changed, now that the camera has written
            // the file.
            getActivity().getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getActivity().getContentResolver();
            Bitmap bitmap;
            try
            {
                // Any exception while loading the image leads to a toast. The attachment state and
                // the preview are left unchanged.
                bitmap = android.provider.MediaStore.Images.Media.getBitmap(cr, selectedImage);
                mSelectedPhotoImageView.setImageBitmap(bitmap);
                setImageAttached(true);
                setEncodedImage(bitmap);
            }
            catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
        // store image in encoded data string for later posting
        else if (requestCode == REQUEST_GET_PHOTO_FROM_LIBRARY && resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            // Below API 19 the URI is turned into a file path through the media DATA column. From
            // API 19 on, the content is read through a read-only file descriptor from the content
            // resolver, and the descriptor is closed once decoding finishes.
            if (Build.VERSION.SDK_INT < 19) {
                selectedImagePath = getPath(selectedImageUri);
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                // A null path or a file that is not an image decodes to null.
                if (bitmap == null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                    return;
                }
                setEncodedImage(bitmap);
                mSelectedPhotoImageView.setImageBitmap(bitmap);
                setImageAttached(true);
            } else {
                ParcelFileDescriptor parcelFileDescriptor;
                try {
                    parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();
                    // Content that is not an image decodes to null.
                    if (bitmap == null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setEncodedImage(bitmap);
                    mSelectedPhotoImageView.setImageBitmap(bitmap);
                    setImageAttached(true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Resizes the image, compresses it to JPEG at quality 50 and Base64-encodes the bytes. With
     * Base64.DEFAULT, the output contains line breaks, one every 76 characters.
     */
    public void setEncodedImage(Bitmap bitmap) {
        Bitmap newBitmap;
        newBitmap = getResizedBitmap(bitmap);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteFormat  = baos.toByteArray();
        encodedImage = Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }

    /**
     * The two button groups never show together: the camera and library buttons appear only when
     * no photo is attached, and the remove button and preview only when one is.
     */
    public void setImageAttached(boolean attached) {
        if (attached) {
            mImageAttached = true;
            mLibraryButton.setEnabled(false);
            mLibraryButton.setVisibility(View.INVISIBLE);
            mCameraButton.setEnabled(false);
            mCameraButton.setVisibility(View.INVISIBLE);
            mSelectedPhotoButton.setEnabled(true);
            mSelectedPhotoButton.setVisibility(View.VISIBLE);
            mSelectedPhotoImageView.setVisibility(View.VISIBLE);
        }
        else {
            mImageAttached = false;
            mLibraryButton.setEnabled(true);
            mLibraryButton.setVisibility(View.VISIBLE);
            mCameraButton.setEnabled(true);
            mCameraButton.setVisibility(View.VISIBLE);
            mSelectedPhotoButton.setEnabled(false);
            mSelectedPhotoButton.setVisibility(View.INVISIBLE);
            mSelectedPhotoImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each axis is scaled on its own, so the output is always exactly 768×1024 for a portrait
     * image and 1024×768 otherwise; the aspect ratio is not kept. For example, 3000×4000 scales by
     * 0.256 on both axes to give 768×1024. A square 2000×2000 image goes to the landscape branch
     * and becomes 1024×768 (0.512 by 0.384). Small images are enlarged: 400×300 scales by 2.56 to
     * 1024×768.
     */
    public Bitmap getResizedBitmap(Bitmap bm) {
        // get image size and scale to fit in
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth, scaleHeight;
        if (bm.getHeight() > bm.getWidth()) {
            scaleHeight = ((float) 1024) / height;
            scaleWidth = ((float) 768) / width;
        }
        else {
            scaleWidth = ((float) 1024) / width;
            scaleHeight = ((float) 768) / height;
        }
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    private String selectedImagePath;
    /**
     * Looks up the DATA column for the URI. With no cursor, it falls back to the URI's own path
     * component, and a null URI yields null.
     */
    public String getPath(Uri uri)
    {
        String path = null;
        if (uri != null) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
            if (cursor != null)
            {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
            else {
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * The progress bar and the button bar take turns in the flipper, so the buttons cannot be
     * pressed again while a post is pending.
     */
    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mButtonBar));
        }
    }

    public void submitMessagePressed() {
        // Only an exactly empty message is rejected; a message of only spaces is sent.
        if (mMessageEditText.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), "Please type a message to leave a comment", Toast.LENGTH_LONG).show();
        }
        else {
            showProgressIndicator(true);
            Session s = Session.getInstance(getActivity().getApplicationContext());
            RequestParams params = new RequestParams();
            // The CSRF token, team id and account id all come from the session. The activity type
            // id is fixed at 16.
            params.add("authenticity_token", s.csrfToken);
            params.add("activity[groupable_id]", Integer.toString(s.currentTeamId));
            params.add("activity[creatable_id]", Integer.toString(s.accountId));
            params.add("activity[activitydesc_id]", Integer.toString(16));
            params.add("activity[description]", mMessageEditText.getText().toString());
            // add image if attached
            if (mImageAttached) {
                params.add("activity[image][content_type]", "image/jpeg");
                params.add("activity[image][file_name]", "api_uploaded_image.jpg");
                params.add("activity[image][file]", encodedImage);
            }
            ISHttpClient.post("activities", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject messageData) {
                    // A reply can arrive after the user has left this screen, when there is no activity.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "message sent", Toast.LENGTH_LONG).show();
                    }
                    // mImageAttached is read here before setImageAttached(false) resets it, so the
                    // event records whether this message had a photo.
                    Analytics.track("A-postMessage", new Props("category", "activities", "label", "Coach", "value", Boolean.toString(mImageAttached)));
                    showProgressIndicator(false);
                    setImageAttached(false);
                    FragmentManager fm = getFragmentManager();
                    // On success the user returns to the previous screen, unless already gone.
                    if (fm != null) {
                        fm.popBackStack();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure, the text and any attached photo are kept, so the user can try
                    // again without re-entering anything.
                    showProgressIndicator(false);
                    throwable.printStackTrace();
                    System.out.println("response: " + errorResponse);
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to submit Message, please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}

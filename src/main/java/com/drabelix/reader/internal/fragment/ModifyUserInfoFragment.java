/*
 * Lets the signed-in user edit their nickname, password, signature and portrait, prefilling the
 * fields from the locally stored UserInfo. Tapping the portrait starts an image pick. The pick
 * result goes to the crop screen, and the cropped result is decoded into mPortraitBitmap.
 * Submitting validates the fields and sends one request tagged "modify_user_info". Its result
 * comes back through onAsyncTaskFinish to handleModifyResponse, which writes the accepted values
 * into local storage and closes the activity. mRequesting blocks duplicate submissions, and the
 * password field's visibility decides whether password checks, fields and local updates apply.
 */
package com.drabelix.reader.internal.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanlemex.task.APAsyncTask;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.widget.APActionBar;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.activity.MyCropImageActivity;
import com.drabelix.reader.internal.cropimage.Crop;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.json.request.ModifyUserInfoRequest;
import com.drabelix.reader.internal.json.response.ModifyUserInfoResponse;
import com.drabelix.reader.internal.json.task.SimpleJsonTask;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;

/**
 * Acts as its own click, async-task and action-bar listener, so every callback arrives here and is
 * told apart by the view or tag it carries.
 */
public class ModifyUserInfoFragment extends BaseFragment
        implements View.OnClickListener, APAsyncTask.OnAsyncTaskListener, APActionBar.OnActionBarListener {

    private APActionBar mActionBar;
    private Button mSubmitButton;
    private ImageView mPortraitView;
    private EditText mNicknameEdit;
    private EditText mPasswordEdit;
    private EditText mSignatureEdit;
    /**
     * Holds the cropped portrait waiting for upload; it stays null until a crop succeeds, and a
     * null value makes submit send an empty image.
     */
    private Bitmap mPortraitBitmap;
    /**
     * Set after a request is dispatched and cleared when its response is handled; while true,
     * submit does nothing.
     */
    private boolean mRequesting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceUtil.getLayoutId(getActivity(), "fragment_modify_user_info"),
                container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        initActionBar(view);

        mPortraitView = (ImageView) view.findViewById(ResourceUtil.getId(getActivity(), "image_portrait"));
        mNicknameEdit = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "editor_nickname"));
        mPasswordEdit = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "editor_password"));
        mSignatureEdit = (EditText) view.findViewById(ResourceUtil.getId(getActivity(), "editor_signature"));
        mSubmitButton = (Button) view.findViewById(ResourceUtil.getId(getActivity(), "btn_submit"));

        mPortraitView.setOnClickListener(this);
        mSubmitButton.setOnClickListener(this);

        UserInfo user = UserInfo.readFromLocal(getActivity());
        // An empty URL is turned into null, which clears the view instead of failing on an empty
        // path. NO_CACHE skips the disk cache so a changed portrait is fetched again.
        Picasso.with(getActivity()).load(TextUtils.isEmpty(user.getImage()) ? null : user.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(mPortraitView);
        mNicknameEdit.setText(user.getNickname());
        mSignatureEdit.setText(user.getPersonalizedsignature());
        mPasswordEdit.setVisibility(View.VISIBLE);
        // Hiding the field for this user type also skips password validation, leaves both
        // passwords out of the request and leaves the stored password untouched after success.
        if ("10000".equals(user.getUtype())) {
            mPasswordEdit.setVisibility(View.GONE);
        }
    }

    private void initActionBar(View view) {
        mActionBar = (APActionBar) view.findViewById(ResourceUtil.getId(getActivity(), "action_bar"));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle("个人资料");
        mActionBar.setOnActionBarListener(this);
    }

    private void submit() {
        if (!mRequesting) {
            UserInfo user = UserInfo.readFromLocal(getActivity());

            String nickname = mNicknameEdit.getText().toString();
            String password = mPasswordEdit.getText().toString();
            String signature = mSignatureEdit.getText().toString();

            if (TextUtils.isEmpty(nickname)) {
                APUtil.toast(getActivity(), "请输入昵称", Toast.LENGTH_SHORT);
                return;
            }

            // Only a visible password field is checked, so the length rule never blocks users
            // whose field is hidden.
            if (mPasswordEdit.getVisibility() == View.VISIBLE) {
                int length = password.length();
                // For example, a 5-character password is rejected, 6 and 16 pass, and 17 is
                // rejected.
                if (length < 6 || length > 16) {
                    APUtil.toast(getActivity(), "请输入6到16位密码", Toast.LENGTH_SHORT);
                    return;
                }
            }

            ModifyUserInfoRequest request = new ModifyUserInfoRequest(getActivity());
            request.setUid(PreferenceStore.getUid2(getActivity()));
            request.setNickname(nickname);
            if (mPasswordEdit.getVisibility() == View.VISIBLE) {
                // The old password is taken from local storage rather than typed in, so the
                // request carries whatever was saved at the last login or update.
                request.setOldpassword(user.getPassword());
                request.setNewpassword(password);
            }
            request.setPersonalizedsignature(signature);
            request.setImage(encodeBitmap(mPortraitBitmap));
            request.setUtype(user.getUtype());
            SimpleJsonTask.from(getActivity(), "modify_user_info", this)
                    .configAndExecute(request, ModifyUserInfoResponse.class);
            // The flag is set only after the task starts; an empty nickname or a bad password
            // returns earlier and leaves it false, so the user can retry.
            mRequesting = true;
            this.showProgressDialog(getString(ResourceUtil.getStringId(getActivity(), "net_loading")));
        }
    }

    private void handleModifyResponse(ModifyUserInfoResponse response) {
        this.dismissProgressDialog();
        // Cleared before the response is inspected, so a failure or a null response lets the user
        // submit again.
        mRequesting = false;

        if (response != null) {
            if ("1".equals(response.getRet())) {
                // RESULT_OK is set only on success; the up action closes without it.
                getActivity().setResult(Activity.RESULT_OK);

                UserInfo user = UserInfo.readFromLocal(getActivity());
                // Keeps the stored uid when the response carries none.
                if (!TextUtils.isEmpty(response.getUid())) {
                    user.setUid(response.getUid());
                }
                user.setUsername(response.getUsername());
                if (mPasswordEdit.getVisibility() == View.VISIBLE) {
                    user.setPassword(mPasswordEdit.getText().toString());
                }
                user.setNickname(mNicknameEdit.getText().toString());
                user.setPersonalizedsignature(mSignatureEdit.getText().toString());
                // Read before being overwritten, so the previous URL can still be evicted from
                // Picasso after the new data is saved.
                String oldImageUrl = user.getImage();
                user.setImage(response.getImage());
                user.writeIntoLocal(getActivity());

                // Drop the old portrait from Picasso's memory cache
                if (!TextUtils.isEmpty(oldImageUrl)) {
                    Picasso.with(getActivity()).invalidate(oldImageUrl);
                }

                APUtil.toast(getActivity(), "修改成功", Toast.LENGTH_SHORT);
                getActivity().finish();
            } else {
                // Only ret codes "2", "3" and "4" get specific messages; any other value,
                // including null, falls through to the generic one.
                String errorMsg = "";
                if ("2".equals(response.getRet())) {
                    errorMsg = "用户名已存在";
                } else if ("3".equals(response.getRet())) {
                    errorMsg = "您输入的密码错误";
                } else if ("4".equals(response.getRet())) {
                    errorMsg = "修改密码失败";
                }
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = "未知错误";
                }
                APUtil.toast(getActivity(), errorMsg, Toast.LENGTH_SHORT);
            }
        } else {
            // A null result is reported as a network error.
            APUtil.toast(getActivity(), "网络错误", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns "" when there is no bitmap, when it is recycled, or when reading the file back
     * fails. Otherwise it saves the bitmap at quality 60 to a scratch file, reads the bytes and
     * returns them as Base64.
     */
    private String encodeBitmap(Bitmap bm) {
        String encodeString = "";
        if (bm != null && !bm.isRecycled()) {
            String imageDirPath = FileUtil.concatPath(FileUtil.getExternalPackageDir(getActivity()), "image");
            File imageFile = new File(imageDirPath, "image_uploaded");
            BitmapUtil.saveIntoFile(bm, imageFile, 60);
            byte[] buffer = IOUtil.readBytesFromFile(imageFile);
            // Deleted before the buffer is checked, so the scratch file is removed whether or not
            // reading worked.
            imageFile.delete();
            if (buffer == null) {
                encodeString = "";
            } else {
                encodeString = APUtil.toBase64String(buffer);
            }
        }
        return encodeString;
    }

    private void startCrop(Uri source) {
        APUtil.hideSoftInputFromWindow(getActivity(), mNicknameEdit);
        // The fixed name means each crop overwrites the previous output file in the cache
        // directory.
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getActivity(), MyCropImageActivity.class);
    }

    /**
     * Only RESULT_OK and Crop.RESULT_ERROR are handled; any other result code, such as a cancel,
     * leaves the current portrait and shows nothing.
     */
    private void handleCropResult(int resultCode, Intent resultIntent) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = Crop.getOutput(resultIntent);
            File imageFile = BitmapUtil.getFromMediaUri(getActivity(), uri);
            Bitmap bitmap = null;
            if (imageFile != null) {
                int imageLength = getResources().getDimensionPixelSize(ResourceUtil.getDimenId(getActivity(), "user_portrait"));
                // Decoded with the "user_portrait" dimension as the target size, then scaled to a
                // fixed 200×200 for upload.
                bitmap = BitmapUtil.decodeImage(imageFile.getAbsolutePath(), imageLength);
                if (bitmap != null) {
                    bitmap = BitmapUtil.resize(bitmap, 200, 200);
                }
            }
            if (bitmap != null) {
                mPortraitView.setImageBitmap(bitmap);
                // The old bitmap is recycled only after the view shows the new one, so the view
                // never holds a recycled bitmap and replaced bitmaps are freed.
                if (mPortraitBitmap != null) {
                    mPortraitBitmap.recycle();
                    mPortraitBitmap = null;
                }
                mPortraitBitmap = bitmap;
            } else {
                Toast.makeText(getActivity(), "设置头像失败", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // crop error result
            Toast.makeText(getActivity(), "设置头像失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // 9162: image picked, 6709: image cropped
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            // A pick continues to cropping only on RESULT_OK. Crop results are passed on with any
            // result code so that errors can be reported.
            startCrop(resultIntent.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, resultIntent);
        }
    }

    @Override
    public void onClick(View v) {
        if (mSubmitButton == v) {
            submit();
        } else if (mPortraitView == v) {
            // The picked image comes back through handleActivityResult.
            Crop.pickImage(getActivity());
        }
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        getActivity().finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View v) {
    }

    @Override
    public void onAsyncTaskFinish(String tag, Object result) {
        // A result can arrive after the activity has closed. It is then dropped, leaving
        // mRequesting and the progress dialog as they were.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Must match the tag given to SimpleJsonTask in submit.
        if ("modify_user_info".equals(tag)) {
            ModifyUserInfoResponse response = (ModifyUserInfoResponse) result;
            handleModifyResponse(response);
        }
    }

}

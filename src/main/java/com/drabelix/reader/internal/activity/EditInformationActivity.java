/*
 * Shows the signed-in user's profile (avatar, nickname, signature, birthday, gender, address) from
 * the locally stored UserInfo and lets each field be edited. For each text field, the new value is
 * first put in the matching TextView's tag, then saveUserInfo posts it on an AsyncTask. When the
 * server answers with ret "1", resultListener copies that tag into the visible text, chosen by a
 * type code. The avatar goes through pick, then crop, then decode and resize, and then
 * uploadAvatar, which sends the bitmap as base64. The address comes back from PositionActivity
 * through onActivityResult under request code 1000.
 */
package com.drabelix.reader.internal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlemex.http.HttpHunter;
import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.IOUtil;
import com.lanlemex.util.ResourceUtil;
import com.lanlemex.view.ActionSheetDialog;
import com.lanlemex.widget.APActionBar;
import com.lanlemex.widget.DateFullDialogView;
import com.lanlemex.widget.MyAlertDialog;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.cropimage.Crop;
import com.drabelix.reader.internal.json.entity.UserInfo;
import com.drabelix.reader.internal.callback.ResultCallback;
import com.drabelix.reader.internal.util.DateUtil;
import com.drabelix.reader.internal.widget.CircleImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.NetworkPolicy;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInformationActivity extends BaseActivity implements View.OnClickListener,
        APActionBar.OnActionBarListener {

    private APActionBar actionBar;

    private RelativeLayout avatarLayout;
    private CircleImageView portraitView;
    /**
     * Cropped and resized portrait (200x200) that is waiting for upload or was last uploaded. This
     * activity owns it and recycles it when a new crop replaces it. encodeBitmap reads it from the
     * upload worker thread.
     */
    private Bitmap portraitBitmap;

    private RelativeLayout nicknameLayout;
    private TextView nicknameText;

    private RelativeLayout signatureLayout;
    private TextView signatureText;

    private RelativeLayout birthdayLayout;
    private TextView birthdayText;

    private RelativeLayout genderLayout;
    private TextView genderText;
    /**
     * Last gender value, 1 for 男 and anything else shown as 女. It starts from the stored UserInfo
     * and changes only after the server confirms a gender save. The gender dialog compares against
     * it to skip a choice that did not change.
     */
    private int currentSex;

    private RelativeLayout addressLayout;
    private TextView addressText;

    /**
     * Input field of the dialog opened most recently. showInputDialog reassigns it, so a confirm
     * listener always reads whichever dialog was opened last.
     */
    private EditText editText;

    /**
     * Runs only after saveUserInfo gets a successful response. The type codes are 1 nickname, 2
     * signature, 3 gender, 4 birthday, 5 address. Each case reads the tag set before the request
     * started, so every caller must set the matching tag before calling saveUserInfo.
     */
    ResultCallback resultListener = new ResultCallback() {
        @Override
        public void onResult(int type) {
            switch (type) {
                case 1:
                    String nickname = nicknameText.getTag().toString();
                    nicknameText.setText(nickname);
                    break;
                case 2:
                    String signature = signatureText.getTag().toString();
                    signatureText.setText(signature);
                    break;
                case 3:
                    String gender = genderText.getTag().toString();
                    genderText.setText(gender);
                    // The gender code is derived from the confirmed text: "男" becomes 1 and any
                    // other text becomes 2, so later dialog picks compare against the saved value.
                    currentSex = "男".equals(gender) ? 1 : 2;
                    break;
                case 4:
                    String birthday = birthdayText.getTag().toString();
                    birthdayText.setText(birthday);
                    break;
                case 5:
                    String address = addressText.getTag().toString();
                    addressText.setText(address);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and all view ids below are looked up by resource name through ResourceUtil,
        // so a renamed resource fails only at run time.
        setContentView(ResourceUtil.getLayoutId(mContext, "activity_edit_information"));
        initViews();
    }

    private void initViews() {
        initActionBar();

        avatarLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "avatar_click"));
        portraitView = (CircleImageView) findViewById(ResourceUtil.getId(this, "image_view_portrait"));
        nicknameLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "nickname_click"));
        nicknameText = (TextView) findViewById(ResourceUtil.getId(this, "nickname_text"));
        signatureLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "signature_click"));
        signatureText = (TextView) findViewById(ResourceUtil.getId(this, "signature_text"));
        birthdayLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "birthday_click"));
        birthdayText = (TextView) findViewById(ResourceUtil.getId(this, "birthday_text"));
        genderLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "gender_click"));
        genderText = (TextView) findViewById(ResourceUtil.getId(this, "gender_text"));
        addressLayout = (RelativeLayout) findViewById(ResourceUtil.getId(this, "address_click"));
        addressText = (TextView) findViewById(ResourceUtil.getId(this, "address_text"));

        // The screen shows the locally cached profile. Nothing is fetched from the server on open,
        // and edits change only the views, not this stored object.
        UserInfo userInfo = UserInfo.readFromLocal(EditInformationActivity.this);
        // An empty image URL is turned into null, so Picasso makes no request and leaves the view
        // without a placeholder. NO_CACHE makes a changed avatar at the same URL load fresh.
        Picasso.with(this).load(TextUtils.isEmpty(userInfo.getImage()) ? null : userInfo.getImage()).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitView);

        avatarLayout.setOnClickListener(this);
        nicknameLayout.setOnClickListener(this);
        signatureLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        genderLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);

        if (!TextUtils.isEmpty(userInfo.getNickname())) {
            nicknameText.setText(userInfo.getNickname());
        }

        if (!TextUtils.isEmpty(userInfo.getPersonalizedsignature())) {
            signatureText.setText(userInfo.getPersonalizedsignature());
        }

        // The raw value is kept even though only 1 shows 男. For example, a stored 0 shows 女 but
        // leaves currentSex at 0, so choosing 女 still sends a request because 2 != 0.
        currentSex = userInfo.getSex();
        if (1 ==  userInfo.getSex()) {
            genderText.setText("男");
        } else {
            genderText.setText("女");
        }

        if (!TextUtils.isEmpty(userInfo.getBirthday())) {
            // The birthday is stored as epoch milliseconds in a string, and Long.valueOf requires
            // it to be numeric. For example, "0" makes formatDate return "", so the text field is
            // left empty.
            String birthday = formatDate(Long.valueOf(userInfo.getBirthday()), "yyyy-MM-dd");
            birthdayText.setText(birthday);
        }

        if (!TextUtils.isEmpty(userInfo.getAddress())) {
            addressText.setText(userInfo.getAddress());
        }
    }

    private void initActionBar() {

        actionBar = (APActionBar) findViewById(ResourceUtil.getId(this, "action_bar"));

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("编辑资料");

        actionBar.setOnActionBarListener(this);
    }

    @Override
    public void onActionUp(APActionBar actionBar) {
        finish();
    }

    @Override
    public void onAction(APActionBar actionBar, int action, View actionType) {

    }

    @Override
    public void onClick(View v) {
        //头像设置
        if (avatarLayout == v) {
            // Opens the image picker. The chosen image comes back in onActivityResult with
            // Crop.REQUEST_PICK.
            Crop.pickImage(this);
        }
        //昵称设置
        else if (nicknameLayout == v) {
            String content = nicknameText.getText().toString();
            // The current text prefills the dialog and is the baseline used to detect an unchanged
            // value.
            showEditDialog(content, 1, "请输入昵称");
        }
        //签名设置
        else if (signatureLayout == v) {
            String content = signatureText.getText().toString();
            showEditDialog(content, 2, "请输入签名");
        }
        //生日设置
        else if (birthdayLayout == v) {
            String content = birthdayText.getText().toString();
            // The shown date string, if it parses, becomes the picker's starting date.
            showDatePicker(content);
        }
        //性别设置
        else if (genderLayout == v) {
            showGenderDialog();
        }
        //地址设置
        else if (addressLayout == v) {
            // The request code 1000 is matched in onActivityResult to read the address and
            // coordinate extras.
            startActivityForResult(new Intent(this, PositionActivity.class), 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 9162: image picked, 6709: image cropped
        if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
            // Only a successful pick goes on to cropping. A cancelled pick is ignored.
            startCrop(result.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {
            // A crop result is handled whatever the result code, so that a crop error can still
            // show a failure toast.
            handleCropResult(resultCode, result);
        } else if (requestCode == 1000 && resultCode == RESULT_OK) {
            String address = result.getStringExtra("address");
            String coordinate = result.getStringExtra("coordinate");
            // Both extras must be present. The coordinate is sent to the server with the address,
            // but only the address is shown.
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(coordinate)) {
                // The tag is set before the request so that resultListener case 5 can show it
                // after success.
                this.addressText.setTag(address);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("address", address);
                params.put("coordinate", coordinate);
                saveUserInfo(params, resultListener,5);
            }
        }
    }

    private void startCrop(Uri pickedImage) {
        APUtil.hideSoftInputFromWindow(this, portraitView);
        // A fixed file name in the cache directory, so each crop overwrites the previous output.
        Uri tempOutput = Uri.fromFile(new File(getCacheDir(), "cropped"));

        // asSquare keeps the crop at a 1:1 ratio, and MyCropImageActivity is used as the crop
        // screen.
        Crop.of(pickedImage, tempOutput).asSquare().start(this, MyCropImageActivity.class);
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            Uri output = Crop.getOutput(result);
            File imageFile = BitmapUtil.getFromMediaUri(this, output);
            Bitmap oldBitmap = null;
            Bitmap showBitmap = null;
            if (null != imageFile) {
                // The image is decoded at about the portrait dimension to limit memory, then
                // scaled to exactly 200x200 pixels.
                int dimenSize = getResources().getDimensionPixelSize(ResourceUtil.getDimenId(this, "user_portrait"));
                oldBitmap = BitmapUtil.decodeImage(imageFile.getAbsolutePath(), dimenSize);
                if (oldBitmap != null) {
                    showBitmap = BitmapUtil.resize(oldBitmap, 200, 200);
                }
            }

            if (showBitmap != null) {
                // The previous bitmap is recycled before it is replaced. encodeBitmap sends an
                // empty string if it ever gets a recycled bitmap.
                if (portraitBitmap != null) {
                    portraitBitmap.recycle();
                    portraitBitmap = null;
                }
                portraitBitmap = showBitmap;
                // The upload starts only after a bitmap was decoded successfully. Otherwise a
                // failure toast is shown.
                uploadAvatar();
            } else {
                Toast.makeText(this, "设置头像失败", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, "设置头像失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void showEditDialog(final String content, final int type, String title) {

        showInputDialog(title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Trimmed input, used for both nickname and signature despite the variable name.
                String newNickname = editText.getText().toString().trim();

                switch (type) {
                    case 1:
                        if (TextUtils.isEmpty(newNickname)) {
                            Toast.makeText(mContext, "请输入昵称!", Toast.LENGTH_SHORT).show();
                        } else if(!newNickname.equals(content)) {
                            nicknameText.setTag(newNickname);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("name", newNickname);
                            saveUserInfo(params, resultListener, type);
                        }
                        break;
                    case 2:
                        if (TextUtils.isEmpty(newNickname)) {
                            Toast.makeText(mContext, "请输入个性签名!", Toast.LENGTH_SHORT).show();
                        } else if(!newNickname.equals(content)) {
                            signatureText.setTag(newNickname);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("sign", newNickname);
                            saveUserInfo(params, resultListener, type);
                        }
                        break;
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // This must run after showInputDialog, because that call is what assigns editText for this
        // dialog.
        editText.setText(content);
    }

    private void showInputDialog(String title, View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        MyAlertDialog dialog = new MyAlertDialog(this).builder().setTitle(title);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog's input field is kept in a field so the confirm listener, which runs later,
        // can read it.
        editText = dialog.setEditer();
        dialog.setPositiveButton("确定", confirmListener)
                .setNegativeButton("取消", cancelListener)
                .show();
    }

    private void showDatePicker(String content) {
        Calendar selectedDate = null;
        // Empty text, or text that fails the yyyy-MM-dd parse, leaves selectedDate null, and the
        // picker then starts at the current date.
        if (!TextUtils.isEmpty(content)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = null; // 初始日期
            try {
                date = sdf.parse(content);
                selectedDate = Calendar.getInstance();
                selectedDate.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (selectedDate == null) {
            selectedDate = Calendar.getInstance();
        }

        DateFullDialogView dialogView = new DateFullDialogView(this,
                new DateFullDialogView.OnSelectedListener() {
                    @Override
                    public void onSelectedListener(long mills) {
                        // The picked instant is reduced to a day string for display. The value
                        // sent is the milliseconds that DateUtil gives for that day string, not
                        // the raw picker value.
                        String date = formatDate(mills, "yyyy-MM-dd");
                        // The tag is set before saving so that resultListener case 4 shows this
                        // day string.
                        birthdayText.setTag(date);
                        long millis = DateUtil.parseToMillis(date);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("birthday", millis + "");
                        saveUserInfo(params, resultListener ,4);
                    }
                }, "YMD", "date", selectedDate,
                getResources().getColor(ResourceUtil.getColorId(mContext, "calendar_text_color")),
                selectedDate);
        dialogView.show(birthdayLayout);
    }

    public static String formatDate(long milliseconds, String dateFormat) {
        // Zero is treated as unset and gives an empty string, not the 1970 epoch date.
        if (milliseconds == 0) {
            return "";
        }
        // Formatting uses the device's default locale and time zone, so the same milliseconds can
        // show a different day on another device.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = new Date(milliseconds);
        return formatter.format(date);
    }

    private void showGenderDialog() {
        ActionSheetDialog dialog = new ActionSheetDialog(this)
                .builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);

        dialog.addSheetItem("男", ActionSheetDialog.SheetItemColor.Black,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The choice is compared with the gender last saved, starting from the
                        // value stored locally. Picking the value already saved sends no request.
                        int sex = currentSex;
                        // Picking the gender that is already saved does nothing. Otherwise the tag
                        // is set first, so that resultListener case 3 can update the text and
                        // currentSex.
                        if (1 != sex) {
                            genderText.setTag("男");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("sex", 1+ "");
                            saveUserInfo(params, resultListener, 3);
                        }

                    }
                });

        dialog.addSheetItem("女", ActionSheetDialog.SheetItemColor.Black,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        int sex = currentSex;
                        // Same rule for 女: it is skipped only when currentSex is exactly 2.
                        if (2 != sex) {
                            genderText.setTag("女");
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("sex", 2+ "");
                            saveUserInfo(params, resultListener, 3);
                        }
                    }
                });

        dialog.show();
    }


    public void uploadAvatar() {
        // The progress message comes from the string resource crop__saving. It is dismissed in
        // handleResponse unless the activity is finishing.
        showProgressDialog(getString(ResourceUtil.getStringId(mContext, "crop__saving")), true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The network post and the bitmap encoding run on the AsyncTask worker thread, not
                // the UI thread.
                return requestUpload(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResponse(result);
            }

            protected String requestUpload(Void... params) {
                String url = "https://api.reader.example/novel/photo";
                HashMap<String, String> postParams = new HashMap<>();
                postParams.put("uid", PreferenceStore.getUid2(mContext));
                // encodeBitmap reads the portraitBitmap field at the moment this runs, and sends
                // an empty string if there is no usable bitmap.
                postParams.put("image", encodeBitmap(portraitBitmap));
                return HttpHunter.postMap(mContext, url, postParams);
            }

            protected void handleResponse(String response) {
                // If the activity is finishing, all UI work is skipped, including dismissing the
                // progress dialog.
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, "设置头像失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject object = new JSONObject(response);
                        // Success means ret is the string "1". Android's JSONObject.getString also
                        // turns a numeric 1 into "1".
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            String image = object.getString("image");

                            //清除该图片的内存缓存
                            Picasso picasso = Picasso.with(mContext);
                            // Clears Picasso's memory cache for the returned URL, so a new avatar
                            // at the same URL is not drawn from the old cache entry.
                            picasso.invalidate(image);

                            // With no URL in the response, the local bitmap is shown instead of
                            // loading from the network.
                            if (TextUtils.isEmpty(image)) {
                                portraitView.setImageBitmap(portraitBitmap);
                            } else {
                                Picasso.with(mContext).load(image).noPlaceholder().networkPolicy(NetworkPolicy.NO_CACHE).into(portraitView);
                            }
                            Toast.makeText(mContext, "设置头像成功", Toast.LENGTH_SHORT).show();
                        } else {
                            // The server's msg is shown when it is present and non-empty.
                            // Otherwise a generic unknown-error text is shown.
                            String errorMsg = object.has("msg") && !TextUtils.isEmpty(object.getString("msg"))
                                    ? object.getString("msg") : "未知错误";
                            Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A response that is not valid JSON is only logged. The progress dialog
                        // has already been dismissed and no toast is shown.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Posts params to the profile endpoint and calls listener.onResult(type) only when ret is "1".
     * The caller's map is changed here, because uid is added to it before the post.
     */
    public void saveUserInfo(final HashMap<String, String> params, final ResultCallback listener, final int type) {

        showProgressDialog(getString(ResourceUtil.getStringId(mContext, "crop__saving")), true);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... p) {
                return requestSave(p);
            }

            @Override
            protected void onPostExecute(String result) {
                handleSaveResponse(result);
            }

            protected String requestSave(Void... p) {
                String url = "https://api.reader.example/novel/userInfo";
                // The uid is put into the shared map on the worker thread, just before the post.
                params.put("uid", PreferenceStore.getUid2(mContext));
                return HttpHunter.postMap(mContext, url, params);
            }

            protected void handleSaveResponse(String response) {
                if (isFinishing()) {
                    return;
                }
                dismissProgressDialog();
                // A null or empty response means the request failed, and the view keeps its old
                // text while the tag keeps the unsaved value.
                if (TextUtils.isEmpty(response)) {
                    Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject object = new JSONObject(response);
                        if (object.has("ret") && "1".equals(object.getString("ret"))) {
                            Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
                            // The listener is optional. Without one, a successful save only shows
                            // the toast.
                            if (listener != null) {
                                listener.onResult(type);
                            }
                        } else {
                            String errorMsg = object.has("msg") && !TextUtils.isEmpty(object.getString("msg"))
                                    ? object.getString("msg") : "未知错误";
                            Toast.makeText(mContext, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Writes the bitmap to a temporary file at quality 60, reads the bytes back, deletes the file
     * and returns them as base64. It returns "" when the bitmap is null or recycled, or when the
     * file could not be read.
     */
    private String encodeBitmap(Bitmap bitmap) {
        String base64String = "";
        if (bitmap != null && !bitmap.isRecycled()) {
            String dir = FileUtil.concatPath(FileUtil.getExternalPackageDir(mContext), "image");
            File imageFile = new File(dir, "image_uploaded");
            BitmapUtil.saveIntoFile(bitmap, imageFile, 60);
            byte[] b = IOUtil.readBytesFromFile(imageFile);
            // The file is deleted before encoding because the bytes are already in memory. Its
            // fixed name means each upload reuses the same path.
            imageFile.delete();
            if (b != null) {
                base64String = APUtil.toBase64String(b);
            }
        }
        return base64String;
    }
}

/*
 * Locally stored profile of the signed-in user, kept as JSON in preferences. readFromLocal loads
 * it and decrypts the password with AESUtil; writeIntoLocal encrypts the password only for the
 * saved JSON and restores the plain value in memory afterward. fromKtUserInfo overlays server
 * profile fields on the loaded copy while keeping the local password. Login state depends on uid
 * alone, and clear empties the fields without saving, so writeIntoLocal must follow it to persist
 * the change.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.util.AESUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.PreferenceStore;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;

public class UserInfo {
    @Expose
    private String uid;
    @Expose
    private String username;
    @Expose
    private String password;
    @Expose
    private String nickname;
    @Expose
    private String experience;
    @Expose
    private String contributions;
    @Expose
    private String reviewcount;
    @Expose
    private String image;
    @Expose
    private String personalizedsignature;
    @Expose
    private String attentioncount;
    @Expose
    private String fanscount;
    @Expose
    private String booklistcount;
    @Expose
    private String utype;
    @Expose
    private String isadmin;
    @Expose
    private int sex;
    @Expose
    private String address;
    @Expose
    private String coordinate;
    @Expose
    private String birthday;

    /**
     * When nothing is stored, a blank UserInfo is returned whose sex is 0, not the -1 that clear
     * sets.
     */
    public static UserInfo readFromLocal(Context context) {
        String result = PreferenceStore.getUserInfo(context);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        UserInfo info = gson.fromJson(result, UserInfo.class);
        if (info == null) {
            info = new UserInfo();
        } else {
            try {
                // Only a non-empty password is decrypted; if decryption throws, the exception is
                // dropped and the field keeps the stored text.
                if (!TextUtils.isEmpty(info.getPassword())) {
                    info.setPassword(AESUtil.decrypt("AES_KEY_PLACEHOLDER", info.getPassword()));
                }
            } catch (Exception e) {
            }
        }
        return info;
    }

    public static UserInfo fromKtUserInfo(Context context, KtUserInfoResponse response) {
        // 密码沿用本地读出的值，保持不变
        UserInfo info = readFromLocal(context);
        // Uid, username and the profile fields are overwritten, even with nulls from the response;
        // password, utype and isadmin are not set here and keep their local values. The response's
        // getBookscount feeds setBooklistcount.
        info.setUid(response.getUid()).setUsername(response.getUsername()).setNickname(response.getNickname())
                .setExperience(response.getExperience()).setContributions(response.getContributions())
                .setReviewcount(response.getReviewcount()).setImage(response.getImage())
                .setPersonalizedsignature(response.getPersonalizedsignature())
                .setAttentioncount(response.getAttentioncount()).setFanscount(response.getFanscount())
                .setBooklistcount(response.getBookscount()).setSex(response.getSex())
                .setAddress(response.getAddress()).setCoordinate(response.getCoordinate())
                .setBirthday(response.getBirthday());
        return info;
    }

    public String getUid() {
        return uid;
    }

    public UserInfo setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public UserInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public UserInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getNickname() {
        return nickname;
    }

    public UserInfo setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public String getExperience() {
        return experience;
    }

    public UserInfo setExperience(String experience) {
        this.experience = experience;
        return this;
    }

    public String getContributions() {
        return contributions;
    }

    public UserInfo setContributions(String contributions) {
        this.contributions = contributions;
        return this;
    }

    public String getReviewcount() {
        return reviewcount;
    }

    public UserInfo setReviewcount(String reviewcount) {
        this.reviewcount = reviewcount;
        return this;
    }

    public String getImage() {
        return image;
    }

    public UserInfo setImage(String image) {
        this.image = image;
        return this;
    }

    public String getPersonalizedsignature() {
        return personalizedsignature;
    }

    public UserInfo setPersonalizedsignature(String personalizedsignature) {
        this.personalizedsignature = personalizedsignature;
        return this;
    }

    public String getAttentioncount() {
        // An unset or empty count reads as "0", so display code always gets a digit string;
        // fanscount and booklistcount behave the same way.
        return TextUtils.isEmpty(attentioncount) ? "0" : attentioncount;
    }

    public UserInfo setAttentioncount(String attentioncount) {
        this.attentioncount = attentioncount;
        return this;
    }

    public String getFanscount() {
        return TextUtils.isEmpty(fanscount) ? "0" : fanscount;
    }

    public UserInfo setFanscount(String fanscount) {
        this.fanscount = fanscount;
        return this;
    }

    public String getBooklistcount() {
        return TextUtils.isEmpty(booklistcount) ? "0" : booklistcount;
    }

    public UserInfo setBooklistcount(String booklistcount) {
        this.booklistcount = booklistcount;
        return this;
    }

    public String getUtype() {
        return utype;
    }

    public UserInfo setUtype(String utype) {
        this.utype = utype;
        return this;
    }

    public String getIsadmin() {
        return isadmin;
    }

    public UserInfo setIsadmin(String isadmin) {
        this.isadmin = isadmin;
        return this;
    }

    public int getSex() {
        return sex;
    }

    public UserInfo setSex(int sex) {
        this.sex = sex;
        return this;
    }

    public String getAddress() {
        return address;
    }

    public UserInfo setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getCoordinate() {
        return coordinate;
    }

    public UserInfo setCoordinate(String coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    public String getBirthday() {
        return birthday;
    }

    public UserInfo setBirthday(String birthday) {
        this.birthday = birthday;
        return this;
    }

    /**
     * Returns this so it can be chained, for example with writeIntoLocal; nothing is saved by
     * clear itself.
     */
    public UserInfo clear() {
        setUid(null);
        setUsername(null);
        setPassword(null);
        setNickname(null);
        setExperience(null);
        setContributions(null);
        setReviewcount(null);
        setImage(null);
        setPersonalizedsignature(null);
        setAttentioncount(null);
        setFanscount(null);
        setBooklistcount(null);
        setUtype(null);
        setIsadmin(null);
        // Sex becomes -1, while a newly built or empty-loaded instance has 0, so the two states
        // differ in this field.
        setSex(-1);
        setAddress(null);
        setCoordinate(null);
        setBirthday(null);
        return this;
    }

    /**
     * Only uid is checked: a record with a username but an empty uid counts as logged out.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(getUid());
    }

    public void writeIntoLocal(Context context) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The plain password is held aside because the field is swapped for the encrypted text
        // during serialization; restoring it afterward leaves callers seeing the plain value.
        String saveP = password;
        try {
            if (!TextUtils.isEmpty(password)) {
                password = AESUtil.encrypt("AES_KEY_PLACEHOLDER", password);
            }
        } catch (Exception e) {
        }
        PreferenceStore.setUserInfo(context, gson.toJson(this));
        password = saveP;
    }
}

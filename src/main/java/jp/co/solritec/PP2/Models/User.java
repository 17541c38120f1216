/*
 * Realm-persisted record of one user account, held as plain fields behind getters and setters with
 * no logic of their own. objectId is the primary key, so Realm keeps at most one stored User per
 * objectId. createdAt, updatedAt, uploaded and removed are bookkeeping kept beside the profile and
 * preference fields, and nothing in this class sets them, so callers decide when they change.
 */
package jp.co.solritec.PP2.Models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm stores each non-static field as a column named after the field, so renaming or retyping a
 * field changes the stored schema.
 */
public class User extends RealmObject {

    /**
     * As the primary key, objectId must be unique among stored Users; a plain insert of a second
     * object with the same value is rejected by Realm.
     */
    @PrimaryKey
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    /**
     * Both flags start as false for a new object, because the constructor assigns nothing and Java
     * zero-initializes boolean fields.
     */
    private boolean uploaded;
    private boolean removed;

    /**
     * The field keeps the is prefix while its accessors are isGuest and setGuest; Realm stores the
     * field name, not the accessor name.
     */
    private boolean isGuest;
    private String email;
    private String password;
    private String handleName;
    private boolean saveDataToServer;
    /**
     * calendarType and developmentMode are bare ints with no range check here; whatever a caller
     * passes is stored, and a new object holds 0.
     */
    private int calendarType;
    private int developmentMode;
    /**
     * These Date fields stay null until a setter assigns them, so readers must handle null.
     */
    private Date lastLoginedAt;
    private Date lastLessonedAt;
    private String locale;
    private String information;
    private String icon;

    /**
     * Realm needs a public no-argument constructor to build instances when it reads stored
     * objects, so this empty one must stay even if other constructors are added.
     */
    public User()
    {
    }

    /**
     * objectIdを取得
     * @return objectId
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * objectIdを設定
     * @param objectId objectId
     */
    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * データ作成日時を取得
     * @return データ作成日時
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * データ作成日時を設定
     * @param createdAt データ作成日時
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * データ更新日時を取得
     * @return データ更新日時
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * データ更新日時を設定
     * @param updatedAt データ更新日時
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * 削除ずみフラグを取得
     * @return 削除済みフラグ
     */
    public boolean isRemoved() {
        return removed;
    }

    /**
     * 削除ずみフラグを設定
     * @param removed 削除済みフラグ
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * アップロード済みフラグを取得
     * @return アップロード済みフラグ
     */
    public boolean isUploaded() {
        return uploaded;
    }

    /**
     * アップロード済みフラグを設定
     * @param uploaded アップロード済みフラグ
     */
    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isGuest() {
        return isGuest;
    }

    public void setGuest(boolean guest) {
        isGuest = guest;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHandleName() {
        return handleName;
    }

    public void setHandleName(String handleName) {
        this.handleName = handleName;
    }

    public boolean isSaveDataToServer() {
        return saveDataToServer;
    }

    public void setSaveDataToServer(boolean saveDataToServer) {
        this.saveDataToServer = saveDataToServer;
    }

    public int getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(int calendarType) {
        this.calendarType = calendarType;
    }

    public int getDevelopmentMode() {
        return developmentMode;
    }

    public void setDevelopmentMode(int developmentMode) {
        this.developmentMode = developmentMode;
    }

    public Date getLastLoginedAt() {
        return lastLoginedAt;
    }

    public void setLastLoginedAt(Date lastLoginedAt) {
        this.lastLoginedAt = lastLoginedAt;
    }

    public Date getLastLessonedAt() {
        return lastLessonedAt;
    }

    public void setLastLessonedAt(Date lastLessonedAt) {
        this.lastLessonedAt = lastLessonedAt;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}

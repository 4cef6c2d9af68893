package com.dranemex.web.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import com.dranemex.web.city.CharacterParser;
import com.dranemex.web.entity.MobileContact;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactsInfo {
	private Context context;
	private JSONArray contactData, mobileNumArray, emailObjectArray;
	private JSONObject jsonObject;
	private ArrayList<MobileContact> mobileContacts;
	private MobileContact mContact;
	private CharacterParser characterParser;
	public GetContactsInfo(Context context) {
		super();
		this.context = context;
		characterParser = CharacterParser.getInstance();
	}
     /**
      * 获取通讯录
      */
	public String getContactInfo() throws JSONException {
		contactData = new JSONArray();
		mobileContacts=new ArrayList<MobileContact>();
		int oldrid = -1;
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, null, null, "raw_contact_id");
		while (cursor.moveToNext()) { // 循环，遍历所有联系人数据行
			int rid = cursor.getInt(cursor
					.getColumnIndex("raw_contact_id"));
			if (oldrid != rid) {
				mContact=new MobileContact();
				jsonObject = new JSONObject();
				mobileNumArray = new JSONArray();
				emailObjectArray = new JSONArray();
				jsonObject.put("telphone", mobileNumArray);
				jsonObject.put("email", emailObjectArray);
				contactData.put(jsonObject);
				mobileContacts.add(mContact);
				oldrid = rid;
			}
			String mimetype = cursor.getString(cursor
					.getColumnIndex("mimetype"));
			if ("vnd.android.cursor.item/name".equals(mimetype)) { // 是姓名
				String display_name = cursor.getString(cursor
						.getColumnIndex("data1"));
				jsonObject.put("name", display_name);

				mContact.setName(display_name);
				String pinyin;
				try {
					 pinyin = cn2Spell(display_name);
					mContact.setPinyin(pinyin);
				} catch (Exception e) {
					 pinyin = characterParser.getSpelling(display_name);
					mContact.setPinyin(pinyin);
				}
				
			}

			if ("vnd.android.cursor.item/phone_v2".equals(mimetype)) { // 是电话
				cursor.getInt(cursor.getColumnIndex("data2"));

				String mobile = cursor.getString(cursor
						.getColumnIndex("data1"));
				mobile = mobile.replaceAll(" ", "");
				mobile = mobile.replaceAll("-", "");
				mobileNumArray.put(mobile);
				mContact.getTelphone().add(mobile);
			}
			if ("vnd.android.cursor.item/email_v2".equals(mimetype)) {
				cursor.getInt(cursor.getColumnIndex("data2"));
				String homeEmail = cursor.getString(cursor
						.getColumnIndex("data1"));
				emailObjectArray.put(homeEmail);
				mContact.getEmail().add(homeEmail);
			}
			if ("vnd.android.cursor.item/contact_event".equals(mimetype)) {
				int eventType = cursor.getInt(cursor.getColumnIndex("data2"));
				// 3 为生日
				if (eventType == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
					String birthday = cursor.getString(cursor
							.getColumnIndex("data1"));
					jsonObject.put("birthday", birthday);
					mContact.setBirthday(birthday);
				}
			}
			if ("vnd.android.cursor.item/nickname".equals(mimetype)) {
				String nickName = cursor.getString(cursor
						.getColumnIndex("data1"));
				jsonObject.put("nickname", nickName);
				mContact.setNickname(nickName);
			}
			if ("vnd.android.cursor.item/organization".equals(mimetype)) {
				int orgType = cursor.getInt(cursor.getColumnIndex("data2"));
				if (orgType == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
					String company = cursor.getString(cursor
							.getColumnIndex("data1"));
					jsonObject.put("company", company);

					mContact.setCompany(company);
					String jobTitle = cursor.getString(cursor
							.getColumnIndex("data4"));
					jsonObject.put("position", jobTitle);

					mContact.setPosition(jobTitle);
					String department = cursor.getString(cursor
							.getColumnIndex("data5"));
					jsonObject.put("job", department);
					mContact.setJob(department);
				}
			}
			if ("vnd.android.cursor.item/postal-address_v2".equals(mimetype)) {
				cursor.getInt(cursor.getColumnIndex("data2"));
				
				String address = cursor.getString(cursor
						.getColumnIndex("data4"));
				jsonObject.put("address", address);
				mContact.setAddress(address);
			}
			if ("vnd.android.cursor.item/photo".equals(mimetype)) {
				byte[] imageBytes = cursor.getBlob(cursor
						.getColumnIndex("data15"));
				if (imageBytes != null) {
					Bitmap bitmap = BitmapFactory
							.decodeStream(new ByteArrayInputStream(imageBytes));
					mContact.setHeadImag(bitmap);
				}
			}

		}
		cursor.close();
		return contactData.toString();
	}

	public ArrayList<MobileContact> getContactEntity() {
		return mobileContacts;
	}

	public static String cn2FirstSpell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					String[] temp = PinyinHelper.toHanyuPinyinStringArray(
							arr[i], defaultFormat);
					if (temp != null) {
						pybf.append(temp[0].charAt(0));
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		return pybf.toString().replaceAll("\\W", "").trim().toUpperCase();
	}

	public static String cn2Spell(String chinese) {
		StringBuffer pybf = new StringBuffer();
		char[] arr = chinese.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] > 128) {
				try {
					pybf.append(PinyinHelper.toHanyuPinyinStringArray(arr[i],
							defaultFormat)[0]);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pybf.append(arr[i]);
			}
		}
		return pybf.toString();
	}
}

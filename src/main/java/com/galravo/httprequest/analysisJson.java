/*
 * Converts server response strings into app objects and values. The single-object and list parsers
 * each build their own Gson that reads java.util.Date fields through UtilDateDeserializer. The
 * single-object parsers catch parse errors and return null, while the list parsers let them
 * propagate to the caller. The boolean helpers turn exactly "true" into true and anything else
 * into false, and the string helpers return their input unchanged. toStatusMap uses org.json to
 * copy only the requested keys out of a JSON object.
 */
package com.galravo.httprequest;

import com.galravo.entity.Question;
import com.galravo.entity.Student;
import com.galravo.entity.UtilDateDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class analysisJson {

	// 解析json-学生
	public static Student toStudent(String json){
		Student stu = null;
		try {
			Gson gson=new GsonBuilder().registerTypeAdapter(java.util.Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG).create(); 
			// On malformed JSON the exception is printed and stu stays null, so callers must check
			// for null.
			stu = gson.fromJson(json, new TypeToken<Student>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stu;
	}

	// 解析josn-问题列表
	public static List<Question> toQuestionList(String json){
		
		Gson gson=new GsonBuilder().registerTypeAdapter(java.util.Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG).create(); 
		
		// There is no try here, so a parse failure throws out of this method instead of returning
		// null.
		return gson.fromJson(json, new TypeToken<List<Question>>(){}.getType());
	}

	// 解析josn-问题
	public static Question toQuestion(String json){
		Question question = null;
		try {
			Gson gson=new GsonBuilder().registerTypeAdapter(java.util.Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG).create(); 
			question = gson.fromJson(json, new TypeToken<Question>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return question;
	}
	
	// 解析josn-问题列表 教师
	public static List<Question> toTeaQuestionList(String json){
				
		Gson gson=new GsonBuilder().registerTypeAdapter(java.util.Date.class, new UtilDateDeserializer()).setDateFormat(DateFormat.LONG).create(); 
				
		return gson.fromJson(json, new TypeToken<List<Question>>(){}.getType());
	}
	
	// 判断是否已读
	public static boolean getIsRead(String str){
		// Any input other than "true", including null or "TRUE", leaves the result false.
		boolean isRead = false;
		if ("false".equals(str)) {
			isRead = false;
		} else if("true".equals(str)){
			isRead = true;
		}
		return isRead;
	}
	
	// 退出登录
	public static boolean logout(String str){
		boolean mflag = false;
		if ("false".equals(str)) {
			mflag = false;
		} else if("true".equals(str)){
			mflag = true;
		}
		return mflag;
	}
	
	// 评分
	public static boolean score(String str){
		boolean mflag = false;
		if ("false".equals(str)) {
			mflag = false;
		} else if("true".equals(str)){
			mflag = true;
		}
		return mflag;
	}
	
	// 修改信息
	public static String updateInfo(String str){
		// Pass-through: the raw response string is returned unchanged for the caller to interpret.
		return str;
	}
	
	// 修改密码
	public static String updatepd(String str){
		return str;
	}
	
	public static String adviced(String str){
		return str;
	}
	
	// 解析josn-通用
	public static Map<String, Object> toStatusMap(String str,List<String> strlist){
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// If str is not a JSON object this throws, the exception is caught below, and an empty
			// map is returned.
			JSONObject jsobj = new JSONObject(str);
			for (int i = 0; i < strlist.size(); i++) {
				// 缺少的键跳过
				if (jsobj.opt(strlist.get(i)) != null) {
					// opt returns JSONObject.NULL for a key whose value is JSON null, so such keys
					// are still copied. For example, {"success":true,"message":"x"} with keys
					// [success, error] gives {success=true}.
					map.put(strlist.get(i), jsobj.get(strlist.get(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}

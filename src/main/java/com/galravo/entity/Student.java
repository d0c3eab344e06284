/*
 * Bean for a student's account and profile, used both as a reply payload and as the body of
 * account requests. The full constructor leaves newPassword and code unset, so they can only be
 * filled one at a time through their setters. A mapper that converts JSON to a Student needs the
 * no-argument constructor.
 */
package com.galravo.entity;

public class Student {

	private String id;
	private String name;
	private String username;
	private String password;
	private String newPassword;
	private String code;
	private String headImage;
	private String sex;
	private String birthday;
	private String school;
	private String grade;
	private String mobilePhone;

	/**
	 * JSON mappers create the instance here before they fill it field by field.
	 */
	public Student() {
	}

	/**
	 * Fills every field except newPassword and code, which stay null.
	 */
	public Student(String id, String name, String username, String password, String headImage, String sex,
			String birthday, String school, String grade, String mobilePhone) {
		this.id = id;
		this.name = name;
		this.username = username;
		this.password = password;
		this.headImage = headImage;
		this.sex = sex;
		this.birthday = birthday;
		this.school = school;
		this.grade = grade;
		this.mobilePhone = mobilePhone;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getSchool() {
		return school;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
}

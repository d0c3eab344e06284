/*
 * Bean for one question as it passes to and from the server: picture and result URLs, status,
 * creation time, description, teacherNum and the linked Teacher and Student. startPage and
 * pageSize travel in the same object, so it can also describe one page of a list. The numeric
 * fields are primitives, so a value absent from the JSON reads as 0.
 */
package com.galravo.entity;

import java.util.Date;

public class Question {

	private String id;
	private String imageUrl;
	private QuestionStatus status;
	private Date createTime;
	private int teacherNum;
	private String description;
	private String resultUrl;
	private Teacher teacher;
	private Student student;
	/**
	 * When JsonMapper.nonDefaultMapper writes this object, a 0 here is left out of the JSON, so
	 * paging fields that were never set are not sent.
	 */
	private int startPage;
	private int pageSize;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public QuestionStatus getStatus() {
		return status;
	}

	public void setStatus(QuestionStatus status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getTeacherNum() {
		return teacherNum;
	}

	public void setTeacherNum(int teacherNum) {
		this.teacherNum = teacherNum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResultUrl() {
		return resultUrl;
	}

	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}

	public Teacher getTeacher() {
		return teacher;
	}

	public void setTeacher(Teacher teacher) {
		this.teacher = teacher;
	}

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}

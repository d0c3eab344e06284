/*
 * Bean for one system message: title, content, the time it was created and the Student it belongs
 * to. Inside this package the name hides java.lang.System, so code here must spell out the JDK
 * class in full.
 */
package com.galravo.entity;

import java.util.Date;

public class System {

	private Student student;
	private Date createTime;
	private String title;
	private String content;

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

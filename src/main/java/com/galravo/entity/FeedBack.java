/*
 * Bean for the feedback a student sends: the text, a way to reach them, and the Student it comes
 * from.
 */
package com.galravo.entity;

public class FeedBack {

	private Student student;
	private String content;
	private String contact;

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}
}

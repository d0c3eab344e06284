/*
 * Bean for a teacher as shown in lists: name, head image, likeNumber, characteristics and the
 * students linked to this teacher. likeNumber is a primitive, so a missing value reads as 0, while
 * studentList stays null unless it is set.
 */
package com.galravo.entity;

import java.util.List;

public class Teacher {

	private String id;
	private String name;
	private String headImage;
	private int likeNumber;
	private String characteristics;
	private List<Student> studentList;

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

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public int getLikeNumber() {
		return likeNumber;
	}

	public void setLikeNumber(int likeNumber) {
		this.likeNumber = likeNumber;
	}

	public String getCharacteristics() {
		return characteristics;
	}

	public void setCharacteristics(String characteristics) {
		this.characteristics = characteristics;
	}

	public List<Student> getStudentList() {
		return studentList;
	}

	public void setStudentList(List<Student> studentList) {
		this.studentList = studentList;
	}
}

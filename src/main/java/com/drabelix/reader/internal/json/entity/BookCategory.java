/*
 * Category record that can be filled from JSON or built in code through its setters; all three
 * fields are exposed, so a Gson instance that requires @Expose both reads and writes them.
 */
package com.drabelix.reader.internal.json.entity;

import com.google.gson.annotations.Expose;

/**
 * A category of the book store.
 */
public class BookCategory {
	@Expose
	private String id;
	@Expose
	private String title;
	@Expose
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

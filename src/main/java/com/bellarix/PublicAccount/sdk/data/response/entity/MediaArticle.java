/*
 * Carries one article's text, links and identifiers as plain strings, and implements Parcelable so
 * Android can pass it between components. writeToParcel flattens the nine fields into a Parcel in
 * one fixed order. The Parcel constructor, reached through CREATOR, reads them back in that same
 * order. That order differs from the field declarations, so the write list and the read list must
 * be edited together.
 */
package com.bellarix.PublicAccount.sdk.data.response.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaArticle implements Parcelable {
	
	private String media_uuid;
	
	private String title;
	
	private String author;
	
	private String thumb_link;
	
	private String digest;
	
	private String original_link;
	
	private String source_link;
	
	private String main_text;
	
	/**
	 * This is kept apart from source_link above: each is written and read on its own, and
	 * article_Source_Link is the last value in the parcel.
	 */
	private String article_Source_Link;
	
	
	public String getArticle_Source_Link() {
		return article_Source_Link;
	}

	public void setArticle_Source_Link(String article_Source_Link) {
		this.article_Source_Link = article_Source_Link;
	}

	public String getMedia_uuid() {
		return media_uuid;
	}

	public void setMedia_uuid(String media_uuid) {
		this.media_uuid = media_uuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getThumb_link() {
		return thumb_link;
	}

	public void setThumb_link(String thumb_link) {
		this.thumb_link = thumb_link;
	}

	public String getOriginal_link() {
		return original_link;
	}

	public void setOriginal_link(String original_link) {
		this.original_link = original_link;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getSource_link() {
		return source_link;
	}

	public void setSource_link(String source_link) {
		this.source_link = source_link;
	}

	public String getMain_text() {
		return main_text;
	}

	public void setMain_text(String main_text) {
		this.main_text = main_text;
	}

	public MediaArticle() {
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings pass through: writeString records a null and readString returns it as null.
		// A new field needs a write appended here and a read at the same position in the Parcel
		// constructor.
		dest.writeString(this.original_link);
		dest.writeString(this.author);
		dest.writeString(this.main_text);
		dest.writeString(this.media_uuid);
		dest.writeString(this.source_link);
		dest.writeString(this.thumb_link);
		dest.writeString(this.title);
		dest.writeString(this.digest);
		dest.writeString(this.article_Source_Link);
	}

	/**
	 * Android looks up this public static field by name to rebuild instances. newArray returns an
	 * array of nulls for typed-array reads.
	 */
	public static final Parcelable.Creator<MediaArticle> CREATOR = new Parcelable.Creator<MediaArticle>() {
		public MediaArticle createFromParcel(Parcel source) {
			return new MediaArticle(source);
		}

		public MediaArticle[] newArray(int size) {
			return new MediaArticle[size];
		}
	};

	protected MediaArticle(Parcel in) {
		this.original_link = in.readString();
		this.author = in.readString();
		this.main_text = in.readString();
		this.media_uuid = in.readString();
		this.source_link = in.readString();
		this.thumb_link = in.readString();
		this.title = in.readString();
		this.digest = in.readString();
		this.article_Source_Link = in.readString();
	}
}

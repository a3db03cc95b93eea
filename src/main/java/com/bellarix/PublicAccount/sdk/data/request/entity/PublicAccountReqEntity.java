/*
 * Mutable holder for an account's pa_uuid, logo, name and recommendlevel, set and read only
 * through its setters and getters. Unlike the response entities, it does not implement Parcelable.
 */
package com.bellarix.PublicAccount.sdk.data.request.entity;

public class PublicAccountReqEntity {
	
	private String pa_uuid;
	
	private String logo;
	
	private String name;
	
	/**
	 * Because this is an int, it reads 0 until setRecommendlevel is called.
	 */
	private int recommendlevel;

	public String getPa_uuid() {
		return pa_uuid;
	}

	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRecommendlevel() {
		return recommendlevel;
	}

	public void setRecommendlevel(int recommendlevel) {
		this.recommendlevel = recommendlevel;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}
	
	
}

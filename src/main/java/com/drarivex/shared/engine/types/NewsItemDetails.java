/*
 * Holds the detail part of a news item read from JSON, adding body HTML, a photo gallery, video
 * renditions, an injector of script and style, and an advert switch to what NewsItemBase carries.
 * All nested types are Serializable, so a whole item can be written out with Java serialization.
 * renditionForQuality scans the parsed renditions and picks the one whose label matches a
 * requested quality.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class NewsItemDetails extends NewsItemBase implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static class Injector implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Primitive ints here and in site default to 0 if never assigned, so 0 cannot be told
		 * apart from a missing value.
		 */
		@JsonParsableAttribute(name="id", required=false) public int id; 
		@JsonParsableAttribute(name="slug", required=false) public String slug;
		@JsonParsableAttribute(name="javascript", required=false) public String javascript;
		@JsonParsableAttribute(name="css", required=false) public String css;
		@JsonParsableAttribute(name="site", required=false) public int site;
		
		public Injector() {}
		
		public Injector(int id, String slug, String javascript, String css, int site)
		{
			this.id = id;
			this.slug = slug;
			this.javascript = javascript;
			this.css = css;
			this.site = site;
		}
	}
	
	public static class GalleryImage implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(name="gallery") public String gallery;
		@JsonParsableAttribute(name="image", required=true) public String param_image;
		@JsonParsableAttribute(name="link_url") public String link_url;
		@JsonParsableAttribute(name="share_url") public String share_url;
		@JsonParsableAttribute(name="description", required=true) public String desc;
		
		
		// internal use only, this is cached but not in the response to/from json
		public String cached_image_url = "";
	}
	
	public static class NewsVideo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(name="rendition", required=true) public String rendition;
		@JsonParsableAttribute(name="url", required=true) public String url;
		
		public NewsVideo() {}
		
		public NewsVideo(String prendition, String purl)
		{
			rendition = prendition;
			url = purl;
		}
	}
	
	@JsonParsableAttribute(name="description", required=false) public String description;	
	@JsonParsableAttribute(name="target_url", required=false) public String target_url;
	@JsonParsableAttribute(name="body", required=false) public String body_html;
	@JsonParsableAttribute(name="photos", required=false) public GalleryImage[] gallery_images;
	@JsonParsableAttribute(required=false) public String video_url;
	@JsonParsableAttribute(required=false) public NewsVideo[] renditions;
	@JsonParsableAttribute(name="injector", required=false) public Injector injector;
	/**
	 * Primitive boolean, so it is false unless set.
	 */
	@JsonParsableAttribute(required=false) public boolean block_adverts;
	
	
	/**
	 * Each constant corresponds to a lowercase rendition label compared in renditionForQuality.
	 */
	public static enum VideoQuality
	{
		LOW, HIGH, HLS, YOUTUBE, MP4
	}
	
	public NewsItemDetails(){}
	
	/**
	 * Returns the first rendition whose label equals the requested quality's label ignoring case,
	 * e.g. HIGH matches "High" or "HIGH", and returns null when none matches. renditions and each
	 * rendition label must be non-null, since the loop dereferences both.
	 */
	public NewsVideo renditionForQuality(VideoQuality quality)
	{
		for(NewsVideo video : renditions)
		{
			if(quality == VideoQuality.LOW && video.rendition.equalsIgnoreCase("low"))
				return video;
			if(quality == VideoQuality.HIGH && video.rendition.equalsIgnoreCase("high"))
				return video;
			if(quality == VideoQuality.HLS && video.rendition.equalsIgnoreCase("hls"))
				return video;
			if(quality == VideoQuality.YOUTUBE && video.rendition.equalsIgnoreCase("youtube"))
				return video;
			if(quality == VideoQuality.MP4 && video.rendition.equalsIgnoreCase("mp4"))
				return video;
		}
		return null;
	}
}

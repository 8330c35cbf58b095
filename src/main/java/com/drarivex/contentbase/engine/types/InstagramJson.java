/*
 * Models an Instagram feed response. data holds FeedItems, and each item's images map goes from a
 * resolution name to an Image with its size and URL. getAllStandardImages walks data in JSON order
 * and asks each item for its standard_resolution URL, skipping items that have none. All the types
 * are Serializable with fixed serialVersionUIDs.
 */
package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InstagramJson implements Serializable
{	
	private static final long serialVersionUID = 1L;
	
	@JsonParser.JsonParsableAttribute
	public FeedItem[] data;
	
	
	
	
	/**
	 * Get all the standard res images for the feed in JSON order
	 * @return
	 */
	public List<String> getAllStandardImages()
	{
		final List<String> images = new ArrayList<String>();
		
		// A null or empty data array gives an empty list, never null. For example, three items
		// where the second lacks a standard_resolution entry give a list of two URLs.
		if (data != null && data.length > 0)
		{
			for (FeedItem feedItem: data)
			{
				final String url = feedItem.getStandardImage();
			    if (url != null)
			    {
			       images.add(url);	
			    }
			}
		}
		return images;
	}
	
	
	//----- static class definitions
	
	public static class FeedItem implements Serializable
	{	
		private static final long serialVersionUID = 1L;
		
		/**
		 * Keys used in the images map, of which only STANDARD_RESOLUTION is read in this file.
		 */
		public final static String LOW_RESOLUTION      = "low_resolution";
		public final static String STANDARD_RESOLUTION = "standard_resolution";
		public final static String THUMBNAIL           = "thumbnail";

		@JsonParser.JsonParsableAttribute
		public Likes likes;
		
		@JsonParser.JsonParsableAttribute
		public User user;		

		@JsonParser.JsonParsableAttribute
		public Long created_time;

		@JsonParser.JsonParsableAttribute
		public String link;
		
		/**
		 * Generic types are erased at runtime, so the annotation names Image as the map's value
		 * type.
		 */
		@JsonParser.JsonParsableAttribute(hashMapValueType=Image.class)
		public HashMap <String,Image> images;
		
		@JsonParser.JsonParsableAttribute
		public Caption caption;
		
		/**
		 * Extract the Standard Res image from the images hashmap
		 * @return
		 */
		public String getStandardImage() 
		{
			// Stays null when the images map is missing or has no standard_resolution key.
			String standard_image = null;
			
			if (images != null)
			{
				if (images.containsKey(STANDARD_RESOLUTION))
				{
					standard_image = images.get(STANDARD_RESOLUTION).url;
				}
			}
			
			return standard_image;
		}
	}
	
	
	
	
	public static class Image implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@JsonParser.JsonParsableAttribute
		public int width;
		
		@JsonParser.JsonParsableAttribute
		public int height;
		
		@JsonParser.JsonParsableAttribute
		public String url;
	}
	
	public static class Likes implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@JsonParser.JsonParsableAttribute
		public int count;
	}
	
	public static class Caption implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@JsonParser.JsonParsableAttribute
		public String text;
	}
	
	public static class User implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		@JsonParser.JsonParsableAttribute
		public String username;
		
		@JsonParser.JsonParsableAttribute
		public String profile_picture;
	}


}

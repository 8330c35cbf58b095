/*
 * Describes the alerts reply for the annotation-driven JsonParser: a required user id and a
 * required array of alerts. Each alert has a required type string, an optional hero flag, and a
 * data block of voucher details, dates, URLs and a nested block of display colours and tracking
 * values. The nested static classes mirror nested JSON objects. Annotation names map differently
 * named keys such as alert_id and list_display_url onto camel-case fields. Every class here is
 * Serializable.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Date;

public class AlertsJson implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public static final String VOUCHER = "voucher";
	public static final String EDITORIAL = "editorial";

	public static class Alert implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public enum AlertType {
			Voucher,
			SponsorVoucher,
		}

		public static class AlertDataData implements Serializable
		{
			private static final long serialVersionUID = 1L;
			@JsonParsableAttribute(required = false)
			public String title_color;
			@JsonParsableAttribute(required = false)
			public String background_color;
			@JsonParsableAttribute(required = false)
			public String text_color;
			@JsonParsableAttribute(required = false)
			public String ends_in_color;
			@JsonParsableAttribute(required = false)
			public String tracking_shown;
			@JsonParsableAttribute(required = false)
			public String tracking_click;
		}
		
		public static class AlertData implements Serializable
		{
			private static final long serialVersionUID = 1L;
			/**
			 * Carries no explicit required flag, so it uses the annotation's default requirement,
			 * as do listDisplayUrl and data.
			 */
			@JsonParsableAttribute(name = "alert_id")
			public String alertId;
			/**
			 * A primitive, so it stays 0 whenever the parser leaves it unset.
			 */
			@JsonParsableAttribute(required = false)
			public int id;
			@JsonParsableAttribute(required = false)
			public String offer;
			@JsonParsableAttribute(required = false)
			public String terms;
			@JsonParsableAttribute(required = false)
			public String terms_url;
			@JsonParsableAttribute(required = false)
			public String vendor;
			@JsonParsableAttribute(required = false)
			public Date expires;
			@JsonParsableAttribute(required = false)
			public String details;
			@JsonParsableAttribute(required = false)
			public String image;
			@JsonParsableAttribute(required = false)
			public String delete_url;
			@JsonParsableAttribute(name = "list_display_url")
			public String listDisplayUrl;
			@JsonParsableAttribute(required = false)
			public String title;
			@JsonParsableAttribute(required = false)
			public String url;
			@JsonParsableAttribute(required = false)
			public AlertDataData data;
			@JsonParsableAttribute(required = false)
			public Date issued;
		}

		@JsonParsableAttribute(required = true)
		public String type;
		@JsonParsableAttribute
		public AlertData data;
		/**
		 * The defaultValue asks the parser for false when the key is absent, and getAlertType
		 * still checks for null.
		 */
		@JsonParsableAttribute(required = false, defaultValue = "false")
		public Boolean hero;

		public AlertType getAlertType()
		{
			// Only "voucher" is tested: there, a hero of true gives SponsorVoucher and a false or
			// null hero gives Voucher. Any other type, null included, also gives Voucher, so
			// "editorial" with hero true still yields Voucher.
			if (type != null && type.contentEquals(AlertsJson.VOUCHER))
			{
				return (hero != null && hero.booleanValue() == true) ? 
							AlertType.SponsorVoucher : AlertType.Voucher;
			}
			return AlertType.Voucher;
		}
	}

	@JsonParsableAttribute(required = true)
	public String user_id;

	@JsonParsableAttribute(required = true)
	public Alert[] alerts;


}

/*
 * Describes social-feed settings read from JSON: groups of accounts, each group flagged for
 * whether the filter terms apply, plus the list of filter terms itself. Every type is Serializable
 * for Java serialization.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class SocialConfigJson implements Serializable
{	
	public static class AccountsCollection implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Primitive boolean, false unless assigned.
		 */
		@JsonParsableAttribute(name="apply-terms-filter") public boolean applyTermsFilter;
		@JsonParsableAttribute public Account[] accounts;
		
		public AccountsCollection() {}
		public AccountsCollection(boolean applyTermsFilter, Account[] accounts)
		{
			this.applyTermsFilter = applyTermsFilter;
			this.accounts = accounts;
		}
	}
	
	public static class Account implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Primitive long, 0 if never assigned, unlike screenName, which stays null.
		 */
		@JsonParsableAttribute public long userID;
		@JsonParsableAttribute public String screenName;
		
		public Account() {}
		public Account(long userID, String screenName)
		{
			this.userID = userID;
			this.screenName = screenName;
		}
	}
	
	private static final long serialVersionUID = 1L;
	@JsonParsableAttribute(name="accounts-collection") public AccountsCollection[] accountsCollection;
	@JsonParsableAttribute(name="filter-terms") public String[] filterTerms;
	
	public SocialConfigJson() {}
}

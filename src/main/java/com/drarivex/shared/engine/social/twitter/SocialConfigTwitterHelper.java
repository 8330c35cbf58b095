/*
 * Flattens the shared social config for Twitter use: getUserIds merges every account's user id
 * across all collections into one long array, and getFilterTerms returns the configured terms
 * array as is.
 */
package com.drarivex.shared.engine.social.twitter;

import com.drarivex.shared.engine.SocialConfig;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.util.HashSet;

class SocialConfigTwitterHelper {


	public static long[] getUserIds() {
		
		SocialConfigJson socialConfigJson = SocialConfig.getInstance().getSocialConfigJson();
		
		// The set drops duplicate ids, so an id in two collections appears once; the resulting
		// array follows HashSet iteration order, not config order.
		HashSet<Long> idsHash = new HashSet<Long>();
		for(SocialConfigJson.AccountsCollection accountsCol : socialConfigJson.accountsCollection) {
			for(SocialConfigJson.Account account : accountsCol.accounts) {
				idsHash.add(account.userID);
			}
		}
		
		long[] ids = new long[idsHash.size()];
		int i = 0;
		for(Long id : idsHash) {
			ids[i] = id;
			i++;
		}
		
		return ids;
	}
	
	
	public static String[] getFilterTerms() {
		SocialConfigJson socialConfigJson = SocialConfig.getInstance().getSocialConfigJson();
		return socialConfigJson.filterTerms;
	}
}

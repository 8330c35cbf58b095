/*
 * Adds no members to NewsItemBase. It only fixes the serialVersionUID and provides a public
 * no-argument constructor.
 */
package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.types.NewsItemBase;

import java.io.Serializable;

public class NewsItem extends NewsItemBase implements Serializable 
{
    private static final long serialVersionUID = 1L;
    
    public NewsItem()
	{
		
	}

	
	
}

/*
 * Turns a VAST XML stream into one VideoItem by walking, with XPath, the first Ad element, its
 * InLine, the first Creative and that creative's Linear section. A media file is chosen by network
 * type, and then the duration, click URLs and event tracking URLs are copied onto the item. Each
 * tracking list passes through extractTrackingURLs, so only strings that build a URL remain. The
 * item is always returned, so callers must check hasFailed; it stays true when parsing or any
 * later lookup throws, and in that case the item may be only partly filled.
 */
package com.drarivex.contentbase.ui.utils;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 
 * Parses the VAST advertising XML feed using XPath.
 * 
 */
public class VASTFeedParser {

	public VideoItem parse(InputStream in) {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		VideoItem adItem = new VideoItem();

		try {
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// never resolve external entities of the feed
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity, whatever its ids, resolves to empty input, so the
					// parser reads no referenced DTD or file.
					return new InputSource(new StringReader(""));
				}
			});
			// From here on, any exception (an unparseable reply too) leaves hasFailed true on the
			// returned item.
			adItem.hasFailed = true;
			Document dom = builder.parse(in);

			// These are set before any lookup, so even a partly read ad is marked as an ad that
			// cannot be seeked.
			adItem.allowSeek = false;
			adItem.isAd = true;

			XPathExpression expr = xpath.compile("//Ad");

			// Only the first Ad in document order is used.
			Object result = expr.evaluate(dom, XPathConstants.NODE);
			Node suitableAdNode = (Node) result;
			// XPath string() yields an empty string when the id is missing, so such ads are not
			// skip ads. The match ignores case, so skipad also counts.
			String adId = (String) xpath.compile("string(./@id)").evaluate(suitableAdNode, XPathConstants.STRING);
			if (adId != null) {
				adItem.isSkipAd = adId.equalsIgnoreCase("SKIPAD");
			}

			expr = xpath.compile("./InLine");
			result = expr.evaluate(suitableAdNode, XPathConstants.NODE);	
			Node InLineNode = (Node) result;

			// Calling evaluate with no return type yields the node's text as a string.
			adItem.adTitle = xpath.compile("./AdTitle").evaluate(InLineNode);
			
			expr = xpath.compile("./Creatives/Creative");
			result = expr.evaluate(InLineNode, XPathConstants.NODE);
			Node suitableCreativeNode = (Node) result;
		
			expr = xpath.compile("./Linear/MediaFiles");
			result = expr.evaluate(suitableCreativeNode, XPathConstants.NODE);
			Node MediaFilesNode = (Node) result;
			
			// based on wifi or not select a .3gp or .mp4 file
			if (Utils.hasWifi()) {
				expr = xpath.compile("./MediaFile[@id='MP4_H.264_BASELINE']");
			}
			else {
				expr = xpath.compile("./MediaFile[@id='3GP_H.264_BASELINE']");
			}

			result = expr.evaluate(MediaFilesNode, XPathConstants.NODE);
			
			Node MediaFileNode = (Node) result;
			// fallback to the first MediaFile when no node matches the preferred id
			if (MediaFileNode == null) {
				expr = xpath.compile("./MediaFile");
				result = expr.evaluate(MediaFilesNode, XPathConstants.NODE);
				MediaFileNode = (Node) result;
			}
			 
			// Trimmed so that whitespace and line breaks around the element text do not end up in
			// the URL.
			adItem.url = xpath.compile("./text()").evaluate(MediaFileNode).trim();		 
			// The duration is stored as the raw element text and is not parsed.
			adItem.duration = (String) xpath.compile("./Linear/Duration/text()").evaluate(suitableCreativeNode, XPathConstants.STRING);
			adItem.clickThruURL = (String) xpath.compile("./Linear/VideoClicks/ClickThrough/text()").evaluate(suitableCreativeNode, XPathConstants.STRING);
			adItem.clickTrackingURL = (String) xpath.compile("./Linear/VideoClicks/ClickTracking/text()").evaluate(suitableCreativeNode, XPathConstants.STRING);
			
			// [start] event URL tracking
			expr = xpath.compile("./Linear/TrackingEvents/Tracking[@event='start']");
			NodeList trackingNodes = (NodeList) expr.evaluate(suitableCreativeNode, XPathConstants.NODESET);
			adItem.trackStartURLs = extractTrackingURLs( trackingNodes );
			
			// [midpoint] event URL tracking
			expr = xpath.compile("./Linear/TrackingEvents/Tracking[@event='midpoint']");
			trackingNodes = (NodeList) expr.evaluate(suitableCreativeNode, XPathConstants.NODESET);
			adItem.trackMidpointURLs = extractTrackingURLs( trackingNodes );
			
			// [complete] event URL tracking
			expr = xpath.compile("./Linear/TrackingEvents/Tracking[@event='complete']");
			trackingNodes = (NodeList) expr.evaluate(suitableCreativeNode, XPathConstants.NODESET);
			adItem.trackCompleteURLs = extractTrackingURLs( trackingNodes );
			
			// [fullscreen] event URL tracking
			expr = xpath.compile("./Linear/TrackingEvents/Tracking[@event='fullscreen']");
			trackingNodes = (NodeList) expr.evaluate(suitableCreativeNode, XPathConstants.NODESET);
			adItem.trackFullScreenURLs = extractTrackingURLs( trackingNodes );
			
			// [error] event URL tracking
			expr = xpath.compile("./Error");
			trackingNodes = (NodeList) expr.evaluate(InLineNode, XPathConstants.NODESET);
			adItem.trackFailedURLs = extractTrackingURLs( trackingNodes );
			
			// [Impression] event URL tracking
			expr = xpath.compile("./Impression");
			trackingNodes = (NodeList) expr.evaluate(InLineNode, XPathConstants.NODESET);
			adItem.impressionUrls = extractTrackingURLs( trackingNodes );
			
			// declare the parsing to be successful
			adItem.hasFailed = false;
		} catch (Exception e) {
			Log.error( getClass(), e.getLocalizedMessage() );
			
			AppAnalytics.getInstance().onHandledException( e );
			
			AppAnalytics.getInstance().advertVastParseFailed( e.getLocalizedMessage() );
		}
		
		return adItem;
	}
	
	/**
	 * Returns an empty list for null input. Each node's trimmed text is kept only if it is
	 * non-empty, contains http and builds a java.net.URL. For example, the text abc is only
	 * logged, while xhttp:a passes the substring check but fails URL construction, so it is also
	 * reported to analytics.
	 */
	private List<String> extractTrackingURLs( NodeList trackingNodes ) {
		
		List<String> list_of_urls = new ArrayList<String>();
		
		if( trackingNodes == null ) {
			return list_of_urls;
		}
		
		for ( int i = 0 ; i < trackingNodes.getLength(); i++ ) {
			final Node trackingUrlNode = trackingNodes.item(i);
			final String url = trackingUrlNode.getTextContent().trim();

			try {
				if( url.isEmpty() || !url.contains("http") ) {
					Log.error( getClass(), "Malformed tracking URL: " + url );
				}
				else {
					// The URL is built only to validate the text; the object is discarded and the
					// original string is stored.
					new URL( url );
					list_of_urls.add( url );
				}
			} catch (MalformedURLException e) {
				Log.error( getClass(), "Malformed tracking URL: " + url + " Exception: " + e.getLocalizedMessage() );		
				
				AppAnalytics.getInstance().onHandledException( e );
				
				AppAnalytics.getInstance().advertMalformedTrackingUrl( e.getLocalizedMessage(), url );
				
			}
		}
		return list_of_urls;
	}
}

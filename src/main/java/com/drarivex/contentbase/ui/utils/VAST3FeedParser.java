/*
 * Parses a VAST 3 XML ad feed from an input stream into a list of VAST3VideoItem ads ready for
 * playback. parse builds a DOM and splits the Ad elements into those with a sequence attribute,
 * which it sorts by sequence, and those without one. When no ad has a sequence, it falls back to
 * the first unsequenced ad. For each chosen ad it reads the InLine error and impression URLs, plus
 * the first Linear creative's duration, skip offset, tracking events and click URLs. It then
 * filters the media files and picks one, using the wifi state from Utils and the screen size from
 * the Context. extractTrackingURLs and formatVastTime are helpers called per element, and
 * MediaFile holds one candidate file while the choice is made.
 */
package com.drarivex.contentbase.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VAST3FeedParser {

	/**
	 * Used only to read the display metrics when more than one media file competes.
	 */
	private Context mContext;
	/**
	 * Play-head handed to every item that parse builds.
	 */
	private VAST3VideoItem.ContentPlayHead mFrag;
	
	/**
	 * Both references are kept for the parser's lifetime, so parse can run repeatedly with the
	 * same context and play-head.
	 */
	public VAST3FeedParser(Context context, VAST3VideoItem.ContentPlayHead frag) {
		mContext = context;
		mFrag = frag;
	}

	/**
	 * Turns each node's trimmed text into a URL string and keeps it only if java.net.URL accepts
	 * it. A null list gives an empty list. Rejected entries are logged and dropped, so the
	 * surviving URLs keep the NodeList's order.
	 */
	private List<String> extractTrackingURLs(NodeList nodes) {
		
		Log.debug(VAST3FeedParser.class, "extractingTrackingURLs");
		List<String> list = new ArrayList<String>();
		
		if (nodes != null) {
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				String url = node.getTextContent().trim();
				// check for malformed URLs
				try {
					new URL(url);
					// if no exception is thrown, url is good to go
					list.add(url);
				} catch (MalformedURLException e) {
					Log.error(getClass(), "Malformed tracking URL: " + url, e);
				}
				
			}
		}
		
		return list;
	}

	private String formatVastTime(String input) {
		// input: a timecode (HH:MM:SS or HH:MM:SS.mmm) or a percentage (n%)
		// output: the timecode in milliseconds, or the percentage without its % sign
		
		String output = null;
		
		// The % check runs first, so a value like "12.5%" is treated as a percentage and returned
		// as "12.5" instead of being parsed as a timecode.
		if (input.contains("%")) {
			// then it's a percentage value; simply strip the % sign:
			output = input.substring(0, input.length() - 1);
		} else if (input.contains(".")) {

			try {
				
				// substring on input, it contains ms
				// and parse them each into integers
				int hours = Integer.valueOf(input.substring(0, 2));
				// Fields are read at fixed offsets, so hours must be two digits. "00:01:30.500"
				// gives 500 + 30000 + 60000 = 90500. A one-digit hour such as "1:01:30.500" makes
				// substring(0, 2) return "1:", which fails to parse and yields null.
				int mins = Integer.valueOf(input.substring(3, 5));
				int secs = Integer.valueOf(input.substring(6, 8));
				// Only the three characters after the dot are read, so extra fractional digits are
				// ignored. Fewer than three, as in "00:00:01.5", raise IndexOutOfBoundsException
				// and give a null result.
				int millis = Integer.valueOf(input.substring(9, 12));
				
				// into millisecond value:
				output = String.valueOf((millis + secs * 1000L + mins * 60 * 1000L + hours * 60 * 60 * 1000L));
				
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				
				// On failure output stays null, and parse stores that null as the item's duration.
				Log.debug(getClass(), "'" + input + "'is an invalid duration/skipoffset element value. Must be in format: HH:MM:SS.mmm, HH:MM:SS or n%");
				e.printStackTrace();
			}
		} else {
			
			// no ms included in time string:
			try {
				
				// substring on input, w/o ms
				// and parse them each into integers
				int hours = Integer.valueOf(input.substring(0, 2));
				// Same fixed offsets without milliseconds: "00:00:15" gives 15000. This branch
				// uses int arithmetic, and the largest two-digit input, "99:59:59", is 359999000,
				// which still fits in an int.
				int mins = Integer.valueOf(input.substring(3, 5));
				int secs = Integer.valueOf(input.substring(6, 8));
				
				// into millisecond value:
				output = String.valueOf((secs * 1000 + mins * 60 * 1000 + hours * 60 * 60 * 1000));					
				
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				
				Log.debug(getClass(), "'" + input + "'is an invalid duration/skipoffset element value. Must be in format: HH:MM:SS.mmm, HH:MM:SS or n%");
				e.printStackTrace();
			}
		}							

		return output;
	}
	
	/**
	 * Returns one VAST3VideoItem per selected ad that has a Linear creative. A parser, I/O, XPath
	 * or cast exception stops processing and is only printed, so the list returned may hold just
	 * the items built before it, or none.
	 */
	public List<VAST3VideoItem> parse(InputStream in) {

		Log.debug(getClass(), "starting VAST3 parse");
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations where the parser supports it (blocks external entities)
		try {
			// If the factory rejects this feature, the exception is only logged and parsing goes
			// ahead with the factory's default settings.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			Log.debug(VAST3FeedParser.class, " disallow-doctype-decl not supported");
		}
		DocumentBuilder builder;
		
		// One XPath object serves the whole parse, including the sort comparator below.
		XPath xPath = XPathFactory.newInstance().newXPath();
		
		List<VAST3VideoItem> adList = new ArrayList<VAST3VideoItem>();
		
		try {
			
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			
			// "//Ad" selects Ad elements at any depth, in document order.
			NodeList ads = (NodeList) xPath.compile("//Ad").evaluate(doc, XPathConstants.NODESET);
			Log.debug(VAST3FeedParser.class, " ads nodelist size == " + ads.getLength());

			ArrayList<Node> adPod = new ArrayList<Node>();							// ads with a sequence attribute
			ArrayList<Node> adBuffet = new ArrayList<Node>();						// ads without a sequence attribute
			
			for (int i = 0; i < ads.getLength(); i++) {
				
				Node ad = ads.item(i);

				// get sequence
				String sequence = xPath.compile("string(./@sequence)").evaluate(ad).trim();
				Log.debug(VAST3FeedParser.class, " ad sequence == '" + sequence + "'");
				
				// A sequence made only of whitespace is trimmed to empty, so that ad goes to
				// adBuffet.
				if (sequence.length() >= 1) {
					Log.debug(VAST3FeedParser.class, " adding to adPod");
					adPod.add(ad);
				} else {
					Log.debug(VAST3FeedParser.class, " adding to adBuffet");
					adBuffet.add(ad);
				}
			}
			Log.debug(VAST3FeedParser.class, " adPod size == " + adPod.size());
			
			// Sorts ascending by numeric sequence, so sequences 3, 1, 2 play as 1, 2, 3. A
			// sequence that is not an integer counts as 99, which places it after ordinary small
			// values.
			Collections.sort(adPod, new Comparator<Node>() {

				@Override
				public int compare(Node lhs, Node rhs) {
					
					int lhsSequence = 99;
					int rhsSequence = 99;
					
					// returned when the sequence attributes can't be read
					int outcome = 99;
					
					try {
						
						String lseq = xPath.compile("string(./@sequence)").evaluate(lhs).trim();
						String rseq = xPath.compile("string(./@sequence)").evaluate(rhs).trim();
						
						// try here to avoid "empty string" exception
						try {
							lhsSequence = Integer.valueOf(lseq);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						try {							
							rhsSequence = Integer.valueOf(rseq);							
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					
						// Negative when lhs should come first. For example, 1 against 3 gives -2.
						outcome = lhsSequence - rhsSequence;
						
					} catch (XPathExpressionException e) {
						Log.debug(VAST3FeedParser.class, " XPathExpressionException");
						e.printStackTrace();
					}	

					return outcome;
				}
				
			});
			
			// When any sequenced ad exists, every unsequenced ad is ignored. Otherwise only the
			// first unsequenced ad in document order is used.
			if (adPod.size() <= 0) {
				if (adBuffet.size() >= 1) {
					// no ad sequences: use the first unsequenced ad
					adPod.add(adBuffet.get(0));
				}
			}

			// Each ad in the pod yields at most one item, and items are appended in this sorted
			// order.
			for (Node ad : adPod) {
				
				Log.debug(VAST3FeedParser.class, " starting iteration of new ad in adPod");
				
				VAST3VideoItem item = new VAST3VideoItem();
				
				// These flags are set before any parsing, so they hold even when no media file is
				// chosen later.
				item.allowSeek = false;
				
				item.isAd = true;
				
				
				item.hasFailed = false;
				
				item.setContentPlayHead(mFrag);
				
				// Matching is case-insensitive and also accepts the hyphenated spellings. Any
				// other id, including a missing one (empty string), gives UNSPECIFIED_AD.
				String id = (String) xPath.compile("string(./@id)").evaluate(ad, XPathConstants.STRING);
				Log.debug(VAST3FeedParser.class, " id (preroll/postroll) == " + id);

				if (id.equalsIgnoreCase("preroll") || id.equalsIgnoreCase("pre-roll")) {
					item.videoType = VAST3VideoItem.VideoType.PREROLL_AD;
				} else if (id.equalsIgnoreCase("postroll") || id.equalsIgnoreCase("post-roll")) {
					item.videoType = VAST3VideoItem.VideoType.POSTROLL_AD;
				} else {
					// UNSPECIFIED_AD:
					item.videoType = VAST3VideoItem.VideoType.UNSPECIFIED_AD;
				}
				
				// evaluate without a return type yields the string value, which is an empty string
				// when AdTitle is missing.
				item.adTitle = xPath.compile("./AdTitle").evaluate(ad);
				Log.debug(VAST3FeedParser.class, " adTitle == " + xPath.compile("./AdTitle").evaluate(ad));				
				
				// <InLine>
				Node ad1 = (Node) xPath.compile("./InLine").evaluate(ad, XPathConstants.NODE);
				
				// FAILURE:			
				NodeList error = ((NodeList) xPath.compile("./Error").evaluate(ad1, XPathConstants.NODESET));		
				// Error URLs that java.net.URL rejects are dropped by extractTrackingURLs.
				item.trackFailedURLs = extractTrackingURLs(error);
				
				// IMPRESSION
				NodeList impressions = ((NodeList) xPath.compile("./Impression").evaluate(ad1, XPathConstants.NODESET));			
				// item.impressions is assigned only when at least one Impression element exists,
				// and it then holds every valid Impression URL.
				for (int i = 0; i < impressions.getLength(); i++) {
					item.impressions = extractTrackingURLs(impressions);
					Log.debug(getClass(), "adding impressions");
				}
				
				// linear node
				NodeList linearList = (NodeList) xPath.compile("./Creatives/Creative/Linear").evaluate(ad1, XPathConstants.NODESET);
				// Only the first Linear creative is used; other creatives of the ad are not read.
				Node linear = linearList.item(0);
				
				// An ad without a Linear creative is skipped and never reaches adList.
				if (linear != null) {

					// duration
					String duration = (String) xPath.compile("./Duration/text()").evaluate(linear, XPathConstants.STRING);
					// Stored as a millisecond string, or as null when formatVastTime cannot parse
					// the value.
					item.duration = formatVastTime(duration.trim());
					Log.debug(VAST3FeedParser.class, " duration == " + duration);
					
					// skipOffset
					String skipOffset = xPath.compile("string(./@skipoffset)").evaluate(linear);
					// Unlike duration, the skip offset is stored as the raw attribute text, such
					// as "00:00:05" or "25%", and is an empty string when absent.
					item.skipOffset = skipOffset;	
					Log.debug(VAST3FeedParser.class, " skipOffset == " + skipOffset);
					
					// TRACKING EVENTS
					
					// START	
					NodeList startTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='start']").evaluate(linear, XPathConstants.NODESET);
					item.trackStartURLs = extractTrackingURLs(startTracking);
					
					// MIDPOINT
					NodeList midpointTracking = ((NodeList) xPath.compile("./TrackingEvents/Tracking[@event='midpoint']").evaluate(linear, XPathConstants.NODESET));
					item.trackMidpointURLs = extractTrackingURLs(midpointTracking);
					
					// COMPLETE
					NodeList completeTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='complete']").evaluate(linear, XPathConstants.NODESET);
					item.trackCompleteURLs = extractTrackingURLs(completeTracking);
					
					// FULL SCREEN
					NodeList fullscreenTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='fullscreen']").evaluate(linear, XPathConstants.NODESET);
					item.trackFullScreenURLs = extractTrackingURLs(fullscreenTracking);
					
					// FIRST QUARTILE
					NodeList firstQuartileTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='firstQuartile']").evaluate(linear, XPathConstants.NODESET);
					item.trackFirstQuartileURLs = extractTrackingURLs(firstQuartileTracking);			
					
					// THIRD QUARTILE
					NodeList thirdQuartileTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='thirdQuartile']").evaluate(linear, XPathConstants.NODESET);
					item.trackThirdQuartileURLs = extractTrackingURLs(thirdQuartileTracking);
					
					// RESUME
					NodeList resumeTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='resume']").evaluate(linear, XPathConstants.NODESET);
					item.trackResumeURLs = extractTrackingURLs(resumeTracking);	

				    // MUTE
				    NodeList muteTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='mute']").evaluate(linear, XPathConstants.NODESET);
					item.trackMuteURLs = extractTrackingURLs(muteTracking);				    
					
				    // UNMUTE
				    NodeList unmuteTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='unmute']").evaluate(linear, XPathConstants.NODESET);
					item.trackUnmuteURLs = extractTrackingURLs(unmuteTracking);

				    // PAUSE
				    NodeList pauseTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='pause']").evaluate(linear, XPathConstants.NODESET);
					item.trackPauseURLs = extractTrackingURLs(pauseTracking);

				    // CLOSE
				    NodeList closeTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='close']").evaluate(linear, XPathConstants.NODESET);
					item.trackCloseURLs = extractTrackingURLs(closeTracking);

					
				    // SKIP
				    NodeList skipTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='skip']").evaluate(linear, XPathConstants.NODESET);
					item.trackSkipURLs = extractTrackingURLs(skipTracking);

					// CREATIVEVIEW
					NodeList creativeViewTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='creativeView']").evaluate(linear, XPathConstants.NODESET);
					item.trackCreativeViewURLs = extractTrackingURLs(creativeViewTracking);

					// REWIND
					NodeList rewindTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='rewind']").evaluate(linear, XPathConstants.NODESET);
					item.trackRewindURLs = extractTrackingURLs(rewindTracking);
					
					// EXIT FULLSCREEN
					NodeList exitFullscreenTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='exitFullscreen']").evaluate(linear, XPathConstants.NODESET);
					item.trackExitFullscreenURLs = extractTrackingURLs(exitFullscreenTracking);
					
					// EXPAND
					NodeList expandTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='expand']").evaluate(linear, XPathConstants.NODESET);
					item.trackExpandURLs = extractTrackingURLs(expandTracking);
					
					// COLLAPSE
					NodeList collapseTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='collapse']").evaluate(linear, XPathConstants.NODESET);
					item.trackCollapseURLs = extractTrackingURLs(collapseTracking);
					
					// ACCEPTINVITATIONLINEAR
					NodeList acceptInvitationLinearTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='acceptInvitationLinear']").evaluate(linear, XPathConstants.NODESET);
					item.trackAcceptInvitationLinearURLs = extractTrackingURLs(acceptInvitationLinearTracking);
					
					// CLOSELINEAR
					NodeList closeLinearTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='closeLinear']").evaluate(linear, XPathConstants.NODESET);
					item.trackCloseLinearURLs = extractTrackingURLs(closeLinearTracking);
					
					// PROGRESS
					NodeList progressTracking = (NodeList) xPath.compile("./TrackingEvents/Tracking[@event='progress']").evaluate(linear, XPathConstants.NODESET);
					item.trackProgressURLs = extractTrackingURLs(progressTracking);
					
					// VIDEOCLICKS
					// CLICKTHROUGH
					String clickThru = (String) xPath.compile("./VideoClicks/ClickThrough/text()").evaluate(linear, XPathConstants.STRING);
					item.clickThruURL = clickThru;
					// CLICKTRACKING
					item.clickTrackingURL = (String) xPath.compile("./VideoClicks/ClickTracking/text()").evaluate(linear, XPathConstants.STRING);
					
					// MEDIAFILES
					Log.debug(VAST3FeedParser.class, " got past tracking/videoclicks, next: mediafiles");
					
					NodeList mediafiles = (NodeList) xPath.compile("./MediaFiles/MediaFile").evaluate(linear, XPathConstants.NODESET);
					
					// mediafilesHigh receives every accepted progressive file. mediafilesLow
					// receives only those that are also low-bitrate while off wifi.
					List<MediaFile> mediafilesHigh = new ArrayList<VAST3FeedParser.MediaFile>();
					List<MediaFile> mediafilesLow = new ArrayList<VAST3FeedParser.MediaFile>();
					
					Log.debug(VAST3FeedParser.class, " mediaFiles size == " + mediafiles.getLength());
					
					for (int i = 0; i < mediafiles.getLength(); i++) {
						
						Log.debug(VAST3FeedParser.class, " on mediafile " + i);
						
						Node mediafile = mediafiles.item(i);
						Log.debug(VAST3FeedParser.class, " mediafile == " + xPath.compile("string(./text())").evaluate(mediafile).trim());
						MediaFile mf = new MediaFile(xPath.compile("string(./text())").evaluate(mediafile).trim());
						
						// lower-casing happens before the check, and matches() needs the whole
						// string to match. A value such as "video/mp4; codecs=avc1" is therefore
						// skipped.
						String type = xPath.compile("string(./@type)").evaluate(mediafile).trim();
						Log.debug(VAST3FeedParser.class, " type == " + type);
						
						// we only want mp4, 3gpp or webm:
						if (!type.toLowerCase().matches("video/mp4|video/3gpp|video/webm")) {
							Log.debug(VAST3FeedParser.class, " mediafile type incompatible. type == " + type);
							continue;
						} else {
							
							mf.type = type;
							
							// get bitrate
							String bitrateString = xPath.compile("string(./@bitrate)").evaluate(mediafile).trim();								
							Log.debug(VAST3FeedParser.class, " bitrate == " + bitrateString);
							
							// A missing or non-numeric bitrate stays at Integer.MAX_VALUE, so that
							// file can never qualify for the low list.
							int bitrate = Integer.MAX_VALUE;
							try {
								
								bitrate = Integer.valueOf(bitrateString);
								
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}

							mf.bitrate = bitrate;
							
							// Off wifi, a 350 kbps file goes into both lists and an 800 kbps file
							// only into the high list. On wifi, nothing goes into the low list.
							boolean addToLow = false;
							// check the device isn't on wifi:
							if (!Utils.hasWifi()) {
								
								// check if bitrate is acceptably low:
								if (bitrate <= 400) {
									
									addToLow = true;
								}									
							}
							
							
							// A width or height that fails to parse stays 0, which later sets
							// ignoreDimens because it is below 50.
							int width = 0, height = 0;
							
							// get width and height:
							try {								
								width = Integer.valueOf(xPath.compile("string(./@width)").evaluate(mediafile).trim());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							try {
								height = Integer.valueOf(xPath.compile("string(./@height)").evaluate(mediafile).trim());
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							
							Log.debug(VAST3FeedParser.class, " width == " + width + ", height == " + height);
							mf.width = width;
							mf.height = height;
							
							// check delivery value
							String delivery = xPath.compile("string(./@delivery)").evaluate(mediafile).trim();								
							Log.debug(VAST3FeedParser.class, " delivery == " + delivery);								
							
							// Files with delivery "streaming", in any case, are dropped entirely.
							// Any other value, including an empty one, is kept.
							if (!delivery.equalsIgnoreCase("streaming")) {
								// so it's probably going to be progressive
								mf.delivery = delivery;
								
								// to ensure there's a file with an acceptably low bitrate
								if (addToLow) {
									mediafilesLow.add(mf);
									mediafilesHigh.add(mf);
								} else {
									mediafilesHigh.add(mf);
								}
							}
						}
					}
					
					Log.debug(VAST3FeedParser.class, " done all mediafiles parsing");
					
					// pick the appropriate MediaFile to playback:

					List<MediaFile> chosenMediafiles;
					
					// The wifi state is read again here. Off wifi with at least one low-bitrate
					// file, only the low files compete; otherwise all accepted files do.
					if (Utils.hasWifi() || mediafilesLow.isEmpty()) {
						// chosenMediafiles is mediafiles high...
						
						chosenMediafiles = mediafilesHigh;
						
					} else {
						// chosenMediafiles is mediafiles low
						
						chosenMediafiles = mediafilesLow;
					}
					
					// check chosenMediafiles dimensions, make sure they are valid:
					for (MediaFile mediafile : chosenMediafiles) {
						
						// For example, a file with no width and height attributes reads as 0x0 and
						// is flagged.
						if (mediafile.width < 50 || mediafile.height < 50) {
							
							Log.debug(VAST3FeedParser.class, " silly mediafile dimens; ignoring supplied width and height");
							mediafile.ignoreDimens = true;
						}
					}
					
					// DECIDE:
					MediaFile chosenOne = null;
					
					// skip relative measurements if theres only one mediafile format supplied
					if (chosenMediafiles.size() != 1) {
						
						// Reached with zero or several candidates. With zero, the loop finds
						// nothing and chosenOne stays null.
						DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
				        int scrnWidth = displaymetrics.widthPixels;
				    	int scrnHeight = displaymetrics.heightPixels;
				    	
				    	// Swaps the values so that scrnWidth is the long side. A 1080x1920
				    	// portrait screen is treated as 1920 wide.
				    	if (scrnHeight > scrnWidth) {
				    		// compare against the longer screen side
				    		scrnWidth = scrnHeight;
				    		scrnHeight = displaymetrics.widthPixels;
				    	}
				    	
						int nearest = Integer.MAX_VALUE;

						// assumes the user cares about the horizontal aspect of the video, since they hold it horizontally, probably wanting it as wide as poss
						for (MediaFile chosenmf: chosenMediafiles) {
							
							// The first flagged file in list order ends the search and becomes the
							// choice, replacing any file picked earlier in the loop.
							if (chosenmf.ignoreDimens) {								
								// it's safe to assume that widths/heights will be all OR nothing from the supplied file
								Log.debug(VAST3FeedParser.class, " chosenOne allocated. dodgy width and height values");
								chosenOne = chosenmf;
								break;
							}
							
							// else, let's use the width and height supplied
							
							if (nearest > Math.abs((Math.abs(chosenmf.width) - Math.abs(scrnWidth)))) {
								// The width closest to the long screen side wins. The comparison
								// is strict, so a tie keeps the earlier file. With a long side of
								// 1920 and widths 1280, 1920 and 640, the 1920-wide file is picked
								// at distance 0.
								nearest = Math.abs((Math.abs(chosenmf.width) - Math.abs(scrnWidth)));
								chosenOne = chosenmf;
								Log.debug(VAST3FeedParser.class, " chosenOne [re]allocated. width == " + chosenmf.width + ", scrnWidth == " + scrnWidth + ", mf type == " + chosenmf.type);
							}
						}
					} else {
						chosenOne = chosenMediafiles.get(0);
					}					
					
					if (chosenOne != null) {
						Log.debug(VAST3FeedParser.class, " chosenOne != null");
						item.url = chosenOne.getUrl();
					} else {
						Log.debug(VAST3FeedParser.class, " chosenOne == null, item hasFailed");
						// With no usable file, the item is still added, marked as failed with
						// error 403.
						item.hasFailed = true;
						item.currentError = 403;
					}

					
					// Items are appended in adPod order, so sequenced ads keep their sorted order
					// in the result.
					adList.add(item);
					
				} else {
					continue;
				}
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		Log.debug(VAST3FeedParser.class, "returning adList. size == " + adList.size());
		
		return adList;
	}	
	
	/**
	 * Holds one candidate media file. Its URL is fixed at construction and read through getUrl;
	 * parse fills bitrate, type, size and delivery only after the type check passes.
	 */
	public class MediaFile {
		
		private String url;
		public int bitrate;
		public int width, height, widthDiff, heightDiff;
		public boolean ignoreDimens = false;		// set true when the supplied width or height is below 50; the file is then picked without comparing dimensions
		public String type;
		public String delivery;
		public float ratio;
		
		public MediaFile(String input) {
			url = input;
		}
		
		public String getUrl() {
			return url;
		}
	}
}

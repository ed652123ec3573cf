/*
 * Fetches an article page with Jsoup and returns the inner HTML of its article_body element, or
 * null when fetching or lookup fails.
 */
package com.evrerex.nation.service;

import java.io.IOException;
import java.net.MalformedURLException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlDownload {
	
	public static final String NATION="article_body";
	
	public static String downloadNationContent(String url)  {
		String article = null;
		try {
			// Uses a ten-second timeout; a null or bad URL ends in one of the catches below.
			Document doc=Jsoup.connect(url).timeout(10000).get();
			Element element=doc.getElementById(NATION);
			
			Elements elements=doc.getElementsByClass(NATION);
			
			// An id match wins over class matches. With no class match, first() yields null, and
			// the swallowed NullPointerException leaves article null.
			if(element!=null)
				article=element.html();
			else if(elements!=null)
				article=elements.first().html();
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(NullPointerException e){
			
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		
		return article;
	}
}

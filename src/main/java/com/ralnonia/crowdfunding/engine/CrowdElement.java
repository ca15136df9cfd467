package com.ralnonia.crowdfunding.engine;

import org.jsoup.nodes.Element;

/**
 * Chaining wrapper over a jsoup Element. first and get replace the held element, so each call
 * narrows it in place; with no match, or fewer matches than get's index, it becomes null. Once it
 * is null, attr, text and html return "".
 */
public class CrowdElement {
	private Element elm = null;

	public CrowdElement(Element elm) {
		this.elm = elm;
	}

	public static CrowdElement getInstance(Element elm) {
		return new CrowdElement(elm);
	}

	public CrowdElement first(String css) {
		if (elm != null) {
			elm = elm.select(css).first();
		}
		return this;
	}

	public CrowdElement get(String css, int index) {
		if (elm != null) {
			elm = elm.select(css).eq(index).first();
		}
		return this;
	}

	public String attr(String atr) {
		return (elm != null && elm.hasAttr(atr)) ? elm.attr(atr) : "";
	}

	public String text() {
		return (elm != null && elm.hasText()) ? elm.text() : "";
	}

	public String html() {
		return (elm != null) ? elm.html() : "";
	}

	public Element toElement() {
		return elm;
	}

}

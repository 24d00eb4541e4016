package com.drareza.ebdic;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for the dictionary-order file written by SaxDicOrderParser.getXml: one DicOrder per
 * item element, filled through its String setters.
 */
public class DicOrderHandler extends DefaultHandler {
	private List<DicOrder> messages = new ArrayList<DicOrder>();
	private DicOrder currentMessage;
	private StringBuilder builder = new StringBuilder();

	public List<DicOrder> getMessages() {
		return messages;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		builder.setLength(0);
		if (SaxDicOrderParser.ITEM.equals(tag(localName, name)))
			currentMessage = new DicOrder();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) {
		if (currentMessage == null)
			return;
		String tag = tag(localName, name);
		String text = builder.toString();
		if (SaxDicOrderParser.ITEM.equals(tag)) {
			messages.add(currentMessage);
			currentMessage = null;
		} else if (SaxDicOrderParser.NAME.equals(tag)) {
			currentMessage.setName(text);
		} else if (SaxDicOrderParser.DATE.equals(tag)) {
			currentMessage.setDate(text.trim());
		} else if (text.length() > 0) {
			// An empty list is written as empty text; it stays empty rather than one "" entry.
			if (SaxDicOrderParser.DICS_NAME.equals(tag))
				currentMessage.setDics(text);
			else if (SaxDicOrderParser.SELECTIONS.equals(tag))
				currentMessage.setSelections(text);
			else if (SaxDicOrderParser.TYPES.equals(tag))
				currentMessage.setTypes(text);
			else if (SaxDicOrderParser.INFOS.equals(tag))
				currentMessage.setInfos(text);
		}
		builder.setLength(0);
	}

	private static String tag(String localName, String name) {
		return localName != null && localName.length() > 0 ? localName : name;
	}
}

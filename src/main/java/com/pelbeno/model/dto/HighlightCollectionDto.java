/*
 * Holds HighlightDto items in a list that starts empty, so getHighlights returns an empty list
 * rather than null until setHighlights replaces it; addHighlight appends in call order.
 */
package com.pelbeno.model.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON view of a list of highlights.
 */
public class HighlightCollectionDto {
	private List<HighlightDto> highlights = new ArrayList<HighlightDto>();

	public HighlightCollectionDto() {
	}

	public void addHighlight(HighlightDto highlight) {
		this.highlights.add(highlight);
	}

	public List<HighlightDto> getHighlights() {
		return highlights;
	}
	public void setHighlights(List<HighlightDto> highlights) {
		this.highlights = highlights;
	}
}

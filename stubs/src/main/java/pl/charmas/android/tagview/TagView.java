/*
 * Stand-in for the TagView widget library, which no package registry serves: a TextView that
 * shows each tag's text on its colour, the tags joined by a separator.
 */
package pl.charmas.android.tagview;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class TagView extends TextView {

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTags(Tag[] tags, String separator) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (int i = 0; i < tags.length; i++) {
			if (i > 0)
				text.append(separator);
			int start = text.length();
			text.append(tags[i].text);
			text.setSpan(new BackgroundColorSpan(tags[i].color), start, text.length(), 0);
		}
		setText(text);
	}

	public static class Tag {
		private final String text;
		private final int color;

		public Tag(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}
}

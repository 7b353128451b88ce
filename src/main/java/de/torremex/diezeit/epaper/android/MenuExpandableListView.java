/*
 * Expandable list for the menu that sizes its height to fit every item, so it can sit inside a
 * scrolling parent without scrolling itself. Its height is the menu item height times a count
 * taken from the adapter.
 */
package de.torremex.diezeit.epaper.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import de.torremex.wissen.epaper.R;

public class MenuExpandableListView
	extends ExpandableListView
{
	/**
	 * Counts each group plus its children, and expands children that are adapters themselves
	 * recursively. Example: two groups, the first with three plain children and the second with
	 * none, gives 3 + 1 + 1 = 5.
	 */
	private static int countItems(ExpandableListAdapter adapter) {
		int num = 0;

		if (adapter != null)
		{
			for (int index = 0; index < adapter.getGroupCount(); index++)
			{
				for (int subIndex = 0; subIndex < adapter.getChildrenCount(index); subIndex++)
				{
					if (adapter.getChild(index, subIndex) instanceof ExpandableListAdapter)
					{
						num += countItems((ExpandableListAdapter)adapter.getChild(index, subIndex));
					}
					else
					{
						num++;
					}
				}

				num++;
			}
		}

		return num;
	}

	@Override
	protected final void onDetachedFromWindow()
	{
		try
		{
			// Any IllegalArgumentException thrown during detach is swallowed, so removing the view
			// never fails on it.
			super.onDetachedFromWindow();
		}
		catch (IllegalArgumentException e)
		{
			// Ignore exception on detach
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int count;

		if (getExpandableListAdapter() != null)
		{
			// The expandable adapter takes precedence; a plain adapter uses its item count, and
			// with no adapter the height is 0.
			count = countItems(getExpandableListAdapter());
		}
		else
		{
			if (getAdapter() != null)
			{
				count = getAdapter().getCount();
			}
			else
			{
				count = 0;
			}
		}

		int measuredHeight = (getResources().getDimensionPixelSize(R.dimen.menu_item_height) * count);
		// AT_MOST lets the list be shorter than the computed height but never taller.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
	}

	public MenuExpandableListView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// Removes the default group indicator.
		setGroupIndicator(null);
	}

	public MenuExpandableListView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		setGroupIndicator(null);
	}
}

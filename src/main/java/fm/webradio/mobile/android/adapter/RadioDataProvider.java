/*
 * Holds radios as Data entries in a linked list for a swipeable, reorderable list. It keeps the
 * last removed entry with its position so that one removal can be undone. Moving, swapping or
 * clearing forgets the saved position but not the entry, so an undo after them appends the entry
 * at the end.
 */
package fm.webradio.mobile.android.adapter;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;

import fm.webradio.mobile.android.model.Radio;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RadioDataProvider
{
	private List<Data<Radio>> mData;

	private int mLastRemovedPosition = -1;
	private Data<Radio> mLastRemovedData;

	public RadioDataProvider( List<Radio> list )
	{
		mData = new LinkedList<>();

		for ( Radio radio : list )
		{
			// The radio's number serves as the entry id, and the view type is always 0.
			final int id = radio.getNumber();

			mData.add( new Data<>( id, 0, radio, SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_V ) );
		}
	}

	public int getCount()
	{
		return mData.size();
	}

	public Data<Radio> getItem( int index )
	{
		if ( index < 0 || index >= getCount() )
		{
			throw new IndexOutOfBoundsException( "index = " + index );
		}

		return mData.get( index );
	}

	/**
	 * Returns the index the entry went back to, or -1 when nothing is saved. Example: removing
	 * index 3 of 5 saves 3, and undo reinserts at 3 of the remaining 4; if only 2 entries remain,
	 * it appends at 2.
	 */
	public int undoLastRemoval()
	{
		int result;

		if ( mLastRemovedData != null )
		{
			if ( mLastRemovedPosition >= 0 && mLastRemovedPosition < mData.size() )
			{
				result = mLastRemovedPosition;
			}
			else
			{
				result = mData.size();
			}

			mData.add( result, mLastRemovedData );

			mLastRemovedData = null;
			mLastRemovedPosition = -1;
		}
		else
		{
			result = -1;
		}

		return result;
	}

	public void moveItem( int fromPosition, int toPosition )
	{
		if ( fromPosition == toPosition )
		{
			return;
		}

		final Data<Radio> item = mData.remove( fromPosition );

		mData.add( toPosition, item );
		mLastRemovedPosition = -1;
	}

	public void swapItem( int fromPosition, int toPosition )
	{
		if ( fromPosition == toPosition )
		{
			return;
		}

		Collections.swap( mData, toPosition, fromPosition );
		mLastRemovedPosition = -1;
	}

	public void removeItem( int position )
	{
		//noinspection UnnecessaryLocalVariable
		final Data<Radio> removedItem = mData.remove( position );

		// Only the latest removal is kept, so a second remove overwrites the first.
		mLastRemovedData = removedItem;
		mLastRemovedPosition = position;
	}

	public void removeItems()
	{
		mData.clear();
		mLastRemovedPosition = -1;
	}

	/**
	 * Builds a new list of the wrapped radios, while getData returns the live entry list.
	 */
	public List<Radio> getItems() {
		List<Radio> radios = new LinkedList<>();
		for (Data<Radio> data : mData) {
			radios.add(data.getObject());
		}
		return radios;
	}

	public List<Data<Radio>> getData()
	{
		return mData;
	}

	public static final class Data<T>
	{
		private final int mId;

		private final int mViewType;

		private final T mObject;

		private boolean mPinned;

		Data( int id, int viewType, T obj, int swipeReaction )
		{
			mId = id;
			mViewType = viewType;
			mObject = obj;
		}

		public boolean isSectionHeader()
		{
			// Always false, because every entry is a plain radio row.
			return false;
		}

		public int getViewType()
		{
			return mViewType;
		}

		public int getId()
		{
			return mId;
		}

		public T getObject()
		{
			return mObject;
		}

		public boolean isPinned()
		{
			return mPinned;
		}

		public void setPinned( boolean pinned )
		{
			this.mPinned = pinned;
		}
	}
}

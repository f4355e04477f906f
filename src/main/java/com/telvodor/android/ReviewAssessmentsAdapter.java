/*
 * Fills the review list rows from the shared transaction cursor. For each row, getView looks up
 * the question text and type in the survey table and shows the answer by type: a photo, a
 * captured/not captured note for signatures and drawings, or plain or bulleted text. Photos load
 * through loadBitmap. It shows a cached bitmap at once, or a placeholder while BitmapWorkerTask
 * decodes the file and adds it to MemCacheObj.
 */
package com.telvodor.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ReviewAssessmentsAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final Context mContext;

	private final Cursor mCursor;

	public LruCache<String, Bitmap> MemCacheObj;

	public class ViewHolder {
		Context ViewHolderContext;
		/**
		 * Last position shown in this view; -1 makes a fresh view's first row always animate up
		 * from the bottom.
		 */
		int iPosition = -1;
		TextView question;
		TextView answer;

		ImageView pic;
	}

	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String m_sFilePath = "";

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		protected Bitmap doInBackground(String... params) {
			m_sFilePath = params[0];
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, about one sixteenth of the pixels.
			options.inSampleSize = 4;
			Bitmap bitmapImage = BitmapFactory.decodeFile(m_sFilePath, options);

			if (bitmapImage == null) {
				// A file that can't be decoded gets the placeholder drawable, which is not cached,
				// so the next showing tries the file again.
				bitmapImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.joebwoutline);
			} else {
				addBitmapToMemoryCache(m_sFilePath, bitmapImage);
			}

			return bitmapImage;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				// A recycled view may now belong to another row; the tag set in loadBitmap shows
				// whether this path is still the one it wants.
				if (imageView != null && m_sFilePath.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	public ReviewAssessmentsAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;

		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// return the number of records in cursor
		return mCursor.getCount();
	}

	// getView method is called for each item of ListView
	public View getView(int position, View convertView, ViewGroup parent) {
		SQLiteDatabase db = HindSite.getDatabase();
		Cursor cSurveyCursor = null;
		StringBuilder sSQL = new StringBuilder();
		
		try {
			ViewHolder viewHolder;

			// inflate the layout for each list row
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.review_assessment_item, parent, false);

				// view lookup cache stored in tag
				viewHolder = new ViewHolder();
				viewHolder.ViewHolderContext = mContext;
				viewHolder.iPosition = -1;
				viewHolder.question = (TextView) convertView.findViewById(R.id.ReviewAssessItem_field);
				viewHolder.answer = (TextView) convertView.findViewById(R.id.ReviewAssessItem_data);
				viewHolder.pic = (ImageView) convertView.findViewById(R.id.ReviewAssessItem_Pic);

				// The budget is 1/8 of the maximum heap in KB, and sizeOf counts each bitmap's size
				// in KB. A new cache replaces the previous one whenever a row view is inflated.
				final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
				final int cacheSize = maxMemory / 8;
				// E.g. a 1000×750 ARGB_8888 bitmap has 4000 row bytes, so it counts 4000*750/1024
				// = 2929 KB against the budget.
				MemCacheObj = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
					}
				};

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// animate
			Animation animation = AnimationUtils.loadAnimation(mContext,
					(position > viewHolder.iPosition) ? R.anim.anim_up_from_bottom : R.anim.anim_down_from_top);
			convertView.startAnimation(animation);
			viewHolder.iPosition = position;

			// The shared cursor is repositioned on every call, so every read of mCursor below
			// refers to this row.
			mCursor.moveToPosition(position);

			sSQL.setLength(0);
			sSQL.append(" SELECT question, question_type ");
			sSQL.append(" FROM survey ");
			sSQL.append(" WHERE survey_id = " + mCursor.getString(mCursor.getColumnIndex("Field2")));
			sSQL.append(" AND question_id = " + mCursor.getString(mCursor.getColumnIndex("Field3")));
			cSurveyCursor = db.rawQuery(sSQL.toString(), null);
			// Assumes a matching survey row exists. With an empty result, getString throws, and
			// the row view comes back unfilled.
			cSurveyCursor.moveToFirst();

			if (cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question_type")).equals("I")) {
				// A "~" in the question text marks a line break.
				viewHolder.question.setText(cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question")).replace("~", "\n"));
				viewHolder.answer.setText(mCursor.getString(mCursor.getColumnIndex("Field6")));
				viewHolder.answer.setVisibility(View.GONE);
				viewHolder.pic.setVisibility(View.VISIBLE);
				
				// For photo questions, Field6 holds the photo's file name, then "{~}" and the name typed
				// for it, if any; constructPhotoPath resolves the file name alone to a file.
				String sPhoto = mCursor.getString(mCursor.getColumnIndex("Field6"));
				// E.g. "IMG_1.jpg{~}Front door" gives "IMG_1.jpg"; with no marker the whole value
				// is used.
				loadBitmap(Globals.constructPhotoPath(mContext, sPhoto == null ? null : sPhoto.split("(?<=\\.jpg)\\{~\\}", 2)[0]), viewHolder.pic);
				
			} else if (cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question_type")).equals("S")) {
				viewHolder.question.setText(cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question")).replace("~", "\n"));
				viewHolder.answer.setVisibility(View.VISIBLE);
				viewHolder.pic.setVisibility(View.GONE);
				
				if (Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("Field6")))) {
					viewHolder.answer.setText("No signature captured.");
				} else {
					viewHolder.answer.setText("Signature has been captured.");
				}
			} else if (cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question_type")).equals("P")) {
				viewHolder.question.setText(cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question")).replace("~", "\n"));
				viewHolder.answer.setVisibility(View.VISIBLE);
				viewHolder.pic.setVisibility(View.GONE);
				
				if (Globals.isNullOrEmpty(mCursor.getString(mCursor.getColumnIndex("Field6")))) {
					viewHolder.answer.setText("No drawing captured.");
				} else {
					viewHolder.answer.setText("Drawing has been captured.");
				}
			} else {
				viewHolder.question.setText(cSurveyCursor.getString(cSurveyCursor.getColumnIndex("question")).replace("~", "\n"));
				
				// Checking for null first avoids calling contains on a missing answer; "~"
				// separates multiple answers.
				if (mCursor.getString(mCursor.getColumnIndex("Field6")) != null && mCursor.getString(mCursor.getColumnIndex("Field6")).contains("~")) {
					// String.split drops trailing empty parts, so "Red~" yields just "Red".
					String[] sSplitSting = mCursor.getString(mCursor.getColumnIndex("Field6")).split("~");
					StringBuilder sTemp = new StringBuilder();
					
					for (int l = 0; l <= sSplitSting.length - 1; l++) {
						sTemp.append("&#8226;");
						sTemp.append(" ");
						sTemp.append(sSplitSting[l]);
						sTemp.append("<br/> ");
					}
					// For "Red~Blue" this turns "&#8226; Red<br/> &#8226; Blue<br/> " into the
					// same text without the final space.
					if (sTemp.length() > 1)
						sTemp.setLength(sTemp.length() - 1);
					viewHolder.answer.setText(Html.fromHtml(sTemp.toString()));
				} else {
					viewHolder.answer.setText(mCursor.getString(mCursor.getColumnIndex("Field6")));
				}
				
				viewHolder.answer.setVisibility(View.VISIBLE);
				viewHolder.pic.setVisibility(View.GONE);
			}
			
			// Closed here on success and again in finally; the isClosed/isOpen checks make the
			// second close a no-op.
			if (cSurveyCursor != null && !cSurveyCursor.isClosed())cSurveyCursor.close();
			if (db != null && db.isOpen()) db.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Returns the view as filled so far, so a failed lookup leaves old or empty text in a
			// recycled row.
			return convertView;
		} finally {
			if (cSurveyCursor != null && !cSurveyCursor.isClosed())cSurveyCursor.close();
			if (db != null && db.isOpen()) db.close();
		}
		
		return convertView;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * The tag is set before any decode starts, so a task finishing later can tell whether the view
	 * still wants this path.
	 */
	public void loadBitmap(String sFilePath, ImageView imageView) {
		Bitmap bitmap = getBitmapFromMemCache(sFilePath);
		imageView.setTag(sFilePath);

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.joebwoutline);
			BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			task.execute(sFilePath);
		}
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		try {
			// Keeps the first bitmap stored for a path; later decodes of the same file are not
			// stored.
			if (getBitmapFromMemCache(key) == null) {
				MemCacheObj.put(key, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		// MemCacheObj is created only when getView inflates a row.
		return MemCacheObj.get(key);
	}

}

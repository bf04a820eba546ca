/*
 * Shows the help pages as a horizontal gallery of images with mirrored reflections, plus a row of
 * radio buttons that track and control the current page. Gallery clicks and selections store the
 * position in pos and post message 0 to the handler, which checks the matching radio button and
 * shows the back button; an empty selection posts message 1, which hides it. Checking a radio
 * button moves the gallery to the same index. The inner ImageAdapter builds every item view up
 * front in createReflectedImages, sized from the screen's ratio to a 480x800 reference. back()
 * leaves for a screen chosen by the activity_type intent extra.
 */
package com.zaldalia.alan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class HelpDrawActivity extends Activity {
	
	/**
	 * Gallery pages in display order; index i pairs with page_rbs[i], and the last entry is
	 * treated as the exit page.
	 */
	private Integer[] images = {
			R.drawable.help_1,
			R.drawable.help_3,
			R.drawable.help_4, 
			R.drawable.help_5, 
			R.drawable.help_6, 
			R.drawable.help_8,
			R.drawable.help_9,
			R.drawable.help_10,
			R.drawable.help_11,
			R.drawable.help_2,
			R.drawable.help_7		
	};
	
	/**
	 * One radio button id per page, matched by index; it must have at least as many entries as
	 * images, because the handler and the check listener index it by gallery position.
	 */
	private Integer[] page_rbs = {
			R.id.tv_one,
			R.id.tv_two,
			R.id.tv_three,
			R.id.tv_four,
			R.id.tv_five,
			R.id.tv_sex,
			R.id.tv_seven,
			R.id.tv_eight,
			R.id.tv_nine,
			R.id.tv_ten,
			R.id.tv_eleven
	};
	
	RadioGroup rg = null;
	
	Handler handler = null;
	
	/**
	 * Gallery position written by the click and selection listeners just before they post message
	 * 0, then read by the handler to pick the radio button.
	 */
	int pos = 0;
	
	GalleryFlow galleryFlow = null;
	
	Button back_btn = null;
	
	/**
	 * Read from the launching intent: 0, also the default when the extra is absent, returns to
	 * AboutTokenActivity; any other value returns to MainActivity.
	 */
	int activity_type = 0;
	
	Intent itt = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.xy_help_draw);
		rg = (RadioGroup) this.findViewById(R.id.help_page_group);
		itt = getIntent();
		activity_type = this.itt.getIntExtra("activity_type", 0);
		back_btn = (Button) this.findViewById(R.id.help_back);
		back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		ImageAdapter adapter = new ImageAdapter(this, images);
		// Must run before setAdapter, since getView hands out entries of the prebuilt view array
		// and returns null for any slot never filled.
		adapter.createReflectedImages();
		galleryFlow = (GalleryFlow) this.findViewById(R.id.help_draw);
		galleryFlow.setFadingEdgeLength(0);
		// A negative spacing makes neighbouring items overlap by 100 px.
		galleryFlow.setSpacing(-100);
		galleryFlow.setAdapter(adapter);
		// The handler has to exist before setSelection(0) and the listeners below can post to it.
		initHandler();
		
		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pos = position;
				handler.sendEmptyMessage(0);
				// Clicking the last page shows a toast and leaves at once; merely selecting it at
				// the same index only shows the toast.
				if (position == images.length - 1) {
					Toast.makeText(getApplicationContext(), "点击返回", Toast.LENGTH_SHORT).show();
					back();
				}
			}
		});
		
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long l) {
				pos = position;
				handler.sendEmptyMessage(0);
				if (position == images.length - 1) {
					Toast.makeText(getApplicationContext(), "点击返回", Toast.LENGTH_SHORT).show();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
				handler.sendEmptyMessage(1);
			}
		});
		galleryFlow.setSelection(0);
				
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the page whose radio id matches the checked one, so checking the fifth
				// button selects gallery index 4.
				for (int i=0; i<images.length; i++) {
					if (page_rbs[i] == checkedId) {
						galleryFlow.setSelection(i);
						break;
					}
				}
			}
		});
		
	}
	
	public void initHandler() {
		
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// Message 0 checks the button for pos, sizes it to 30 px square and shows the
					// back button; message 1 hides the back button.
					RadioButton rb = (RadioButton) findViewById(page_rbs[pos]);
					rb.setChecked(true);
					rb.setWidth(30);
					rb.setHeight(30);
					back_btn.setVisibility(View.VISIBLE);
				}
				if (msg.what == 1) {
					back_btn.setVisibility(View.GONE);
				}
			};
		};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
		}
		// Only the first press, with repeat count 0, calls back(); returning false leaves the key
		// marked as not consumed.
		return false;
	}
	
	public void back() {
		Intent it = null;
		if (activity_type == 0) {
			it = new Intent(HelpDrawActivity.this, AboutTokenActivity.class);
		} else {
			it = new Intent(HelpDrawActivity.this, MainActivity.class);
		}
		// CLEAR_TOP reuses an existing instance of the target in the task; the transition is set
		// after finish so the exit uses the push-up animations.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
	
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;
		private float scale_x = 0;
		private float scale_y = 0;
		private Integer[] mImageIds;
		private ImageView[] mImages;
		DisplayMetrics displayMetrics = null;
		
		public ImageAdapter(Context c, Integer[] ImageIds) {
			mContext = c;
			mImageIds = ImageIds;
			mImages = new ImageView[mImageIds.length];
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// In landscape the longer side still scales against 800 and the shorter against 480: a
			// 1280x720 screen gives scale_y 1.6 and scale_x 1.5, the same as 720x1280 in portrait.
			if (displayMetrics.heightPixels < displayMetrics.widthPixels) {
				Log.i("test", "用户现在用的是横屏");
				scale_y = (float)displayMetrics.widthPixels/800;
				scale_x = (float)displayMetrics.heightPixels/480;
			} else {
				scale_y = (float)displayMetrics.heightPixels/800;
				scale_x = (float)displayMetrics.widthPixels/480;
				Log.i("test", "用户现在用的是竖屏");
			}
			Log.i("test", "scale_y:"+scale_y+"--scale_x:"+scale_x);
		}

		public boolean createReflectedImages() {
			final int reflectionGap = 4;
			int index = 0;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension, so an 800x1200 resource decodes to
			// 400x600.
			opt.inSampleSize = 2;
			for (int imageId : mImageIds) {
				Bitmap originalImage = BitmapFactory.decodeResource(mContext.getResources(), imageId, opt);
				int width = originalImage.getWidth();
				int height = originalImage.getHeight();
				Matrix matrix = new Matrix();
				matrix.preScale(1, -1);
				// Takes the bottom half of the decoded image flipped vertically; for 400x600 that
				// is a 400x300 reflection placed in a 400x900 bitmap.
				Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height/2, width, height/2, matrix, false);
				Log.i("test", "imageId:"+imageId);
				Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2),Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapWithReflection);
				canvas.drawBitmap(originalImage, 0, 0, null);
				Paint defaultPaint = new Paint();
				defaultPaint.setAntiAlias(false);
				canvas.drawBitmap(reflectionImage, 0,height + reflectionGap, null);
				Paint paint = new Paint();
				paint.setAntiAlias(false);
				// DST_IN keeps the drawn pixels scaled by the gradient's alpha, fading the
				// reflection from about 44% opacity (0x70) just below the image to transparent at
				// the bottom.
				LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, Shader.TileMode.MIRROR);
				paint.setShader(shader);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
				ImageView imageView = new ImageView(mContext);
				imageView.setImageBitmap(bitmapWithReflection);
				// Item size from a 350x450 reference: with scale_x 1.5 and scale_y 1.6 each item
				// is 525x720 px.
				int w_x = Math.round(350*scale_x); 
				int h_y = Math.round(450*scale_y);
				imageView.setLayoutParams(new Gallery.LayoutParams(w_x,h_y));
				mImages[index++] = imageView;
			}
			return true;
		}

		private Resources getResources() {
			return null;
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return mImages[position];
		}
		
		/**
		 * Halves per step away from the centre: offset 0 gives 1, offset 1 gives 0.5, offset -2
		 * gives 0.25.
		 */
		public float getScale(boolean focused, int offset) {
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}

	}
}

/*
 * Records multi-finger touches on a WebView, decides whether a gesture counts as a stamp, and
 * reports the outcome to page JavaScript. dispatchTouchEvent appends each event to a raw trace via
 * recordTouchEvent. On up or cancel it calls tryStamp; on other events it snapshots pointer
 * coordinates into pointBatches, or into detectPoints for fewer fingers, while the pointer count
 * is at its running maximum. tryStamp checks preconditions, builds _touchFormData and applies
 * pattern and repeat-time checks, then calls onStamp, which adds device and location fields,
 * encrypts them through SytadexManager and passes them to the stamp callback script. Touch state
 * is shared by these methods and cleared by resetTouchState after each attempt.
 */
package com.norletro.sytadex.service.sdk;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.norletro.sytadex.service.sdk.net.NetworkCheck;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class StampBaseWebView extends WebView {

	/**
	 * clientId and clientSecret are static, so setting them through any instance changes the value
	 * seen by every view.
	 */
	private static String clientId;
	private static String clientSecret;
	private Context context;
	private DisplayMetrics displayMetrics;
	private boolean stampDisabled = false;
	/**
	 * finishDispatch turns an ACTION_POINTER_DOWN into ACTION_CANCEL when the event has more
	 * pointers than this; with the default of 1, a second finger ends the gesture as far as the
	 * page is concerned.
	 */
	private int allowingTouchPointCount = 1;
	/**
	 * Event time of the last ACTION_DOWN; trace offsets and the interval checks are measured from
	 * it.
	 */
	private long touchStartTime = 0;
	/**
	 * Offset and pointer count of the previous non-move event, used to decide whether the next one
	 * is more than DADAC_TIME_INTERVAL_GAP later.
	 */
	private int lastEventOffset = 0;
	private int lastPointerCount = 0;
	/**
	 * Starts at MAX_POINT_COUNT so that, after the initial phase, the first separated event with a
	 * different count is recognised as a change.
	 */
	private int prevPointerCount = SytadexManager.MAX_POINT_COUNT;
	/**
	 * True from ACTION_DOWN until the first ACTION_POINTER_UP; during this phase a separated
	 * non-move event marks the count that held before it as seen.
	 */
	private boolean collectingInitialTouch = true;
	/**
	 * First pointer count above one recorded in the initial phase; when a later count falls below
	 * it, the batches are reordered and this drops to the new count.
	 */
	private int peakPointerCount = 0;
	/**
	 * Indexed by pointer count; tryStamp requires some entries to be true when pattern type 0 is
	 * not allowed.
	 */
	private boolean[] pointerSlotsSeen = new boolean[SytadexManager.MAX_POINT_COUNT];
	/**
	 * Highest pointer count reached in the current attempt, compared against the detect thresholds
	 * in tryStamp.
	 */
	int touchPointCount = 0;
	/**
	 * Each entry is a list of MAX_POINT_COUNT SytadexPoint objects, with -1 placeholders for
	 * absent pointers.
	 */
	ArrayList pointBatches = new ArrayList(); // 인증이 성공한 경우에 stampped 될 data
	ArrayList detectPoints = new ArrayList(); // AllowAuthDotCount 미만으로 감지된 터치 좌표
	public ArrayList _touchFormData = null;
	protected long _prevStampTime = 0;
	/**
	 * Text trace of the gesture: each record is "count+offset", then "+action,x,y" per pointer,
	 * then "^". For example, two fingers moving 12 ms after the down gives
	 * "2+012+M,100.0,200.0+M,150.0,210.0^".
	 */
	protected String _rawAllTouchStr = null;
	/**
	 * Set once a gesture has produced a stamp so its later up or cancel events skip tryStamp;
	 * cleared on ACTION_DOWN.
	 */
	boolean stamped = false;

	/**
	 * Clears per-attempt data only; the raw trace, timing fields and detectPoints are left as they
	 * are.
	 */
	private void resetTouchState() {
		pointBatches.clear();
		touchPointCount = 0;
		peakPointerCount = 0;
		for (int i = 0; i < SytadexManager.MAX_POINT_COUNT; i++) {
			pointerSlotsSeen[i] = false;
		}
	}

	public StampBaseWebView(Context context) {
		super(context);
		setUp(context);
	}

	public StampBaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	public StampBaseWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(context);
	}

	private void setUp(Context context) {
		// In the layout editor the view gets neither the JS interface nor a form list.
		if( isInEditMode() ) {
			return;
		}
		this.context = context;
		_touchFormData = new ArrayList();
		resetTouchState();

		SytadexJSInterface webJsInterface = new SytadexJSInterface(context, this);
		// Page scripts reach SytadexJSInterface as the global object sytadexPlatformContext.
		this.addJavascriptInterface(webJsInterface, "sytadexPlatformContext");
	}

	/**
	 * Must be called before a gesture reaches the detect threshold, since tryStamp reads
	 * displayMetrics.xdpi without a null check.
	 */
	public void init(DisplayMetrics metric) {
		this.displayMetrics = metric;
	}

	private void recordTouchEvent(MotionEvent ev)
    {
        int pCount = ev.getPointerCount();

        // ACTION_DOWN starts a new gesture: timing, phase and the trace restart.
        if( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            touchStartTime = ev.getEventTime();
            lastPointerCount = 0;
            collectingInitialTouch = true;
            lastEventOffset = 0;
            prevPointerCount = SytadexManager.MAX_POINT_COUNT;
            _rawAllTouchStr = "";
        }

        // The trace is "" after ACTION_DOWN, so recording begins at the first pointer-down; the
        // first finger's down and any single-finger moves before it are left out.
        if( !_rawAllTouchStr.equals("") || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ) {
			// Milliseconds since ACTION_DOWN; %03d pads to at least three digits, so 7 becomes
			// "007" while 1234 stays "1234".
			int offset = (int) (ev.getEventTime() - touchStartTime);
			// "D" covers pointer-down and any action not tested below, such as cancel.
			String actionStr = "D";
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				actionStr = "M";
			} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				actionStr = "U";
			}

			_rawAllTouchStr += pCount + "+" + String.format("%03d", offset);
			for (int i = 0; i < pCount; i++) {
				// The view's left and top are added so the points are in parent coordinates,
				// matching the batch points.
				_rawAllTouchStr += "+" + actionStr + "," + (ev.getX(i) + this.getLeft()) + "," + (ev.getY(i) + this.getTop());
			}
			_rawAllTouchStr += "^";
		}
        
        // Only non-move events drive phase and slot tracking.
        if( ev.getAction() != MotionEvent.ACTION_MOVE ) {
            int offset = (int) (ev.getEventTime() - touchStartTime);
            // Events within the gap of the previous non-move event are treated as one transition
            // and only update the carried offset and count. If the gap were 100 ms: down at 0 ms,
            // pointer-down at 300 ms marks count 1; a pointer-down at 350 ms is skipped; a
            // pointer-up at 1000 ms with 3 pointers marks 3 and sets the peak to 3.
            if( offset > (lastEventOffset + SytadexManager.DADAC_TIME_INTERVAL_GAP) ) {
                if( collectingInitialTouch ) {
                    if( lastPointerCount < SytadexManager.MAX_POINT_COUNT ) {
                        pointerSlotsSeen[lastPointerCount] = true;
                    }
                    if( peakPointerCount == 0 && lastPointerCount > 1 ) {
                        peakPointerCount = lastPointerCount;
                    }
                } else if( prevPointerCount != pCount ) {
                    if( pCount < SytadexManager.MAX_POINT_COUNT ) {
                        pointerSlotsSeen[pCount] = true;
                    }
                    if( peakPointerCount > pCount ) {
                        reorderPointBatch(ev);
                        peakPointerCount = pCount;
                    }
                    prevPointerCount = pCount;
                }
            }
            lastEventOffset = offset;
            lastPointerCount = pCount;
            // The phase ends at the first pointer-up, after this event's counts have been
            // recorded.
            if( collectingInitialTouch && ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ) {
                collectingInitialTouch = false;
            }
        }
    }

	/**
	 * Called when a gesture ends; extra raises the thresholds. Returns true when the gesture was
	 * handled (stamp or reported error) and false when it stays below the threshold or a
	 * precondition fails; every path clears touch state.
	 */
	private boolean tryStamp(MotionEvent ev, int extra) {
		if( this.touchPointCount >= SytadexManager.getTouchDetectDotCount()+extra ) {
			String errorCode = "";
			String errorMsg = "";
			// The precondition checks run in order (network, enabled, excluded model); each
			// reports its own code and stops at the first failure.
			if (!NetworkCheck.isAvailable(context)) {
				errorCode = "ES01";
				errorMsg = SytadexManager.getInstance().getErrorMsg(errorCode);
				onError(errorCode, errorMsg);
				resetTouchState();
				return false;
			}
			if (!SytadexManager.isEnabled()) {
				errorCode = "ES05";
				errorMsg = SytadexManager.getInstance().getErrorMsg(errorCode);
				onError(errorCode, errorMsg);
				resetTouchState();
				return false;
			}
			if (SytadexManager.isExceptModel()) {
				errorCode = "ES03";
				errorMsg = SytadexManager.getInstance().getErrorMsg(errorCode);
				onError(errorCode, errorMsg);
				resetTouchState();
				return false;
			}
			//xdpi
			float xPixelsPerInch = displayMetrics.xdpi;
			// A positive value from SytadexManager overrides the display's DPI.
			if (SytadexManager.getXdpi() > 0) {
				xPixelsPerInch = SytadexManager.getXdpi();
			}

			//ydpi
			float yPixelsPerInch = displayMetrics.ydpi;
			if (SytadexManager.getYdpi() > 0) {
				yPixelsPerInch = SytadexManager.getYdpi();
			}

			// No full batch means only fewer-pointer detections were seen; the else branch handles
			// that case.
			if( pointBatches.size() > 0 ) {
				if( _touchFormData == null ) {
					_touchFormData = new ArrayList();
				}
				_touchFormData.clear();

				// Form entries are name/value pairs: the device model first, then display metrics
				// when they are set.
				AbstractMap.SimpleEntry sampleEntry = new AbstractMap.SimpleEntry("modlNm", Build.MODEL);
				_touchFormData.add(sampleEntry);
				if( displayMetrics != null ) {
					sampleEntry = new AbstractMap.SimpleEntry("dpi", String.valueOf(displayMetrics.densityDpi));
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("density", String.valueOf(displayMetrics.density));
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("xdpi", String.valueOf(displayMetrics.xdpi));
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("ydpi", String.valueOf(displayMetrics.ydpi));
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("hpic", String.valueOf(displayMetrics.heightPixels));
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("wpic", String.valueOf(displayMetrics.widthPixels));
					_touchFormData.add(sampleEntry);
				}

				boolean isWarnMsg = false;
				// If fewer than MAX_POINT_COUNT+extra pointers were ever down, the partial batches
				// are kept; otherwise any batch containing a -1 placeholder is dropped.
				if( this.touchPointCount < SytadexManager.MAX_POINT_COUNT + extra ) {
					isWarnMsg = true;
				}

				boolean bFound = false;
				if(isWarnMsg == false) {
					// Walks backwards so that removing a batch does not shift indices still to be
					// visited.
					for( int i = pointBatches.size()-1; i >= 0; i-- ) {
						bFound = false;
						ArrayList pointData = (ArrayList) pointBatches.get(i);
						for( int j = 0; j < pointData.size(); j++ ) {
							if( ((SytadexPoint) pointData.get(j)).x < 0 ) {
								bFound = true;
								break;
							}
						}
						if( bFound ) {
							pointBatches.remove(i);
						}
					}

				}



				// Each slot contributes p_x, p_y and s_ keys numbered from 1, each holding
				// comma-joined values from up to three batches, as built by getStringData.
				for( int i = 0; i < SytadexManager.MAX_POINT_COUNT; i++ ) {
					SytadexPointStr str = this.getStringData(i, extra);
					sampleEntry = new AbstractMap.SimpleEntry("p_x" + (i+1), str.x);
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("p_y" + (i+1), str.y);
					_touchFormData.add(sampleEntry);
					sampleEntry = new AbstractMap.SimpleEntry("s_" + (i+1), str.size);
					_touchFormData.add(sampleEntry);
				}

				long curTimestamp = Calendar.getInstance().getTimeInMillis();
				// When pattern type 0 is not allowed, every allowed type i from 1 upward needs
				// pointerSlotsSeen[i]; the first one missing fails with ES06.
				if (!SytadexManager.allowPatternType(0)) {
					for (int i = 1; i < SytadexManager.MAX_POINT_COUNT; i++) {
						if (SytadexManager.allowPatternType(i)) {
							if (!pointerSlotsSeen[i]) {
								SytadexLog.d("FINTERING : " + i + " -- " + pointerSlotsSeen[i]);
								onError("ES06", SytadexManager.getInstance().getErrorMsg("ES06"));
								resetTouchState();
								return true;
							}
						}
					}
				}
				// A stamp less than 1000 ms after the last accepted one is rejected with ES07, and
				// the timer is zeroed so the following attempt is not compared.
				if (_prevStampTime != 0 && curTimestamp - _prevStampTime < 1000) {
					onError("ES07", SytadexManager.getInstance().getErrorMsg("ES07"));
					resetTouchState();
					_prevStampTime = 0;
					return true;
				}

				_prevStampTime = curTimestamp;

				// onStamp reads _touchFormData and the trace, so it must run before
				// resetTouchState.
				onStamp();
				stamped = true;
				// The logged count excludes extra, and the flag records whether extra was 1.
				SytadexManager.getInstance().enQueueLog(context, this.touchPointCount-extra, extra == 1, SytadexManager.TOUCH_LOG_TYPE_STAMP);

				resetTouchState();
				return true;
			}else{
				// A fewer-pointer gesture is only reported as an error once it reaches
				// getShowMsgDotCount, but it is always logged.
				if( this.touchPointCount >= SytadexManager.getShowMsgDotCount() ) {
					errorCode = "ES06";
					errorMsg = SytadexManager.getInstance().getErrorMsg(errorCode);
					onError(errorCode, errorMsg);
				}
				SytadexManager.getInstance().enQueueLog(context, this.touchPointCount-extra, extra == 1, SytadexManager.TOUCH_LOG_TYPE_STAMP);
				resetTouchState();
				return true;
			}


		}

		resetTouchState();
		return false;
	}

	/**
	 * Always forwards the event to the WebView and returns the given result unchanged. Rewriting
	 * to cancel changes the caller's event object in place.
	 */
	private boolean finishDispatch(MotionEvent ev, boolean result) {
		if( ev.getPointerCount() > allowingTouchPointCount && ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN ) {
			SytadexLog.d("handleDispatchTouchEventResult -- Cancel");
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.dispatchTouchEvent(ev);
		return result;
	}

	/**
	 * Reorders the slots in every full batch so that slot j follows the same physical finger as
	 * the current event's pointer j, after fingers lift.
	 */
	private void reorderPointBatch(MotionEvent ev)
	{
		int numActualPointers = ev.getPointerCount();

		//must be from lowest slot that has valid data
		int firstValidIndex = -1;
		// A batch counts as full when its last slot holds a real x; other batches are skipped here
		// and below.
		for( int i = 0; i < pointBatches.size(); i++ ) {
			ArrayList point5 = (ArrayList) pointBatches.get(i);
			if( point5.size() > SytadexManager.MAX_POINT_COUNT || ((SytadexPoint) point5.get(SytadexManager.MAX_POINT_COUNT - 1)).x == -1 ) {
				continue;
			}
			firstValidIndex = i;
			break;
		}
		// With no full batch there is nothing to align against.
		if( firstValidIndex == -1 ) {
			return;
		}

		int[] mappingIds = new int[numActualPointers];
		ArrayList point5 = (ArrayList) pointBatches.get(firstValidIndex);
		// Each current pointer takes the nearest slot of the first full batch by Manhattan
		// distance. A pointer at (100,200) picks a slot at (105,198), distance 7, over one at
		// (300,50), distance 350.
		for( int i = 0; i < numActualPointers; i++ ) {
			float touchX = ev.getX(i) + this.getLeft();
			float touchY = ev.getY(i) + this.getTop();

			float shortestDistance = 9999f;
			int shortestDistanceId = -1;
			for( int j = 0; j < SytadexManager.MAX_POINT_COUNT; j++ ) {
				SytadexPoint existPoint = (SytadexPoint) point5.get(j);
				float absDist = Math.abs(touchX-existPoint.x) + Math.abs(touchY-existPoint.y);
				if( absDist < shortestDistance ) {
					shortestDistance = absDist;
					shortestDistanceId = j;
				}
			}

			mappingIds[i] = shortestDistanceId;
		}
		// Unclaimed slots are appended in ascending order, so pointers on slots 2 and 0 out of 4
		// give [2,0,1,3]. If two pointers claim the same slot, the mapping is longer than
		// MAX_POINT_COUNT, and the rebuilt batch is then skipped by the full-batch checks.
		ArrayList emptyIds = new ArrayList();
		for( int i = 0; i < SytadexManager.MAX_POINT_COUNT; i++ ) {
			emptyIds.add(Integer.valueOf(i));
		}
		for( int i = 0; i < numActualPointers; i++ ) {
			for( int j = 0, size = emptyIds.size(); j < size; j++ ) {
				if( mappingIds[i] == ((Integer) emptyIds.get(j)).intValue() ) {
					emptyIds.remove(j);
					break;
				}
			}
		}

		ArrayList fullIdMapping = new ArrayList();
		for( int i = 0; i < numActualPointers; i++ ) {
			fullIdMapping.add(Integer.valueOf(mappingIds[i]));
		}
		for( int i = 0; i < emptyIds.size(); i++ ) {
			fullIdMapping.add(emptyIds.get(i));
		}

		//reorder all valid batches
		ArrayList tempBatch;
		ArrayList tempBatch2;
		// Each full batch is replaced by a rebuilt list at the same index, so the batch order is
		// kept.
		for( int i = 0; i < pointBatches.size(); i++ ) {
			tempBatch = (ArrayList) pointBatches.get(i);
			if( tempBatch.size() > SytadexManager.MAX_POINT_COUNT || ((SytadexPoint) tempBatch.get(SytadexManager.MAX_POINT_COUNT - 1)).x == -1 ) {
				continue;
			}

			tempBatch2 = new ArrayList();
			for( int j = 0; j < fullIdMapping.size(); j++ ) {
				int idMap = ((Integer) fullIdMapping.get(j)).intValue();
				tempBatch2.add(tempBatch.get(idMap));
			}

			pointBatches.remove(i);
			pointBatches.add(i, tempBatch2);
		}
	}

	/**
	 * The first switch compares the full action, which for pointer events includes the index bits;
	 * the masked switch catches pointer up and down on other indices. Anything else gives "".
	 */
	public static String eventActionToString(MotionEvent ev)
	{
		switch( ev.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				return "Down";
			case MotionEvent.ACTION_UP:
				return "Up";
			case MotionEvent.ACTION_CANCEL:
				return "Cancel";
			case MotionEvent.ACTION_OUTSIDE:
				return "Outside";
			case MotionEvent.ACTION_MOVE:
				return "Move";
			case MotionEvent.ACTION_POINTER_UP:
				return "Pointer Up";
			case MotionEvent.ACTION_POINTER_DOWN:
				return "Pointer Down";
		}

		switch( ev.getActionMasked() ) {
			case MotionEvent.ACTION_POINTER_UP:
				return "Pointer Up";
			case MotionEvent.ACTION_POINTER_DOWN:
				return "Pointer Down";
		}

		return  "";
	}

	public static String getClientID() {
		return clientId;
	}

	public static String getclientSecret() {
		return clientSecret;		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With stamping disabled, events pass straight to the WebView with no recording and no
		// cancel rewrite.
		if(stampDisabled) {
			return super.dispatchTouchEvent(ev);
		}

		int eventPointerCount = ev.getPointerCount();
		// Recording comes first so the closing up event is in the trace before tryStamp sends it.
		recordTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			stamped = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Once a stamp is made, later up or cancel events in the gesture are only forwarded.
			if( stamped ) {
				return finishDispatch(ev, true);
			}
			// A false result falls through, so the up event can still be snapshotted below.
			boolean result = tryStamp(ev, 0);
			if( result ) {
				return finishDispatch(ev, result);
			}
			break;
		default:
			break;
		}

		// Snapshots are taken only while the count is at or above the running maximum, so each
		// move at that count adds a batch; after lifting from three fingers to two, nothing more
		// is added.
		if( eventPointerCount >= SytadexManager.getAllowAuthDotCount() ) {
			if( this.touchPointCount <= eventPointerCount ) {
				this.touchPointCount = eventPointerCount;
				ArrayList point5 = new ArrayList();
				pointBatches.add(point5);
				SytadexPoint eachPoint;
				// Slots past the current count are padded with -1 placeholders, which later count
				// as a partial batch.
				for( int i = 0; i < SytadexManager.MAX_POINT_COUNT; i++ ) {
					if( i > eventPointerCount-1 ) {
						eachPoint = new SytadexPoint(-1f, -1f, -1f);
					} else {
						eachPoint = new SytadexPoint(ev.getX(i)+this.getLeft(), ev.getY(i)+this.getTop(), ev.getSize(i));
					}
					point5.add(eachPoint);
				}
			}
		} else {
			// Counts between the detect and auth thresholds only replace detectPoints with the
			// latest qualifying event.
			if( eventPointerCount >= SytadexManager.getTouchDetectDotCount() ) {
				if( this.touchPointCount <= eventPointerCount ) {
					this.touchPointCount = eventPointerCount;
					detectPoints.clear();
					SytadexPoint eachPoint;
					for( int i = 0; i < eventPointerCount; i++ ) {
						eachPoint = new SytadexPoint(ev.getX(i)+this.getLeft(), ev.getY(i)+this.getTop(), ev.getSize(i));
						detectPoints.add(eachPoint);
					}
				}
			}
		}
		return finishDispatch(ev, true);
	}

	public void sytadexDisableStamp(boolean disable) {
		stampDisabled = disable;
	}

	public int getAllowingTouchPointCount() {
		return allowingTouchPointCount;
	}

	public String getHashKey() {
		return SytadexManager.getKeyHash(getContext());
	}

	/**
	 * Applies the same partial-batch pruning as tryStamp when at least MAX_POINT_COUNT+extra
	 * pointers were seen, then returns the last batch; an empty list makes the get throw
	 * IndexOutOfBoundsException.
	 */
	protected ArrayList getPointData(int extra) {
		boolean bFound = false;

		if(touchPointCount < (SytadexManager.MAX_POINT_COUNT + extra)) {
		} else {
			for( int i = pointBatches.size() - 1; i >= 0; i-- ) {
				bFound = false;
				ArrayList pointData = (ArrayList) pointBatches.get(i);
				for( int j = 0; j < pointData.size(); j++ ) {
					if( ((SytadexPoint) pointData.get(j)).x < 0 ) {
						bFound = true;
						break;
					}
				}
				if( bFound ) {
					pointBatches.remove(i);
				}
			}
		}

		return (ArrayList) pointBatches.get(pointBatches.size() - 1);

	}

	/**
	 * Splits that batch into parallel Float lists of x and y, placeholders included.
	 */
	protected Pair getPointList(int extra) {
		ArrayList point = getPointData(extra);
		ArrayList pListX = new ArrayList();
		ArrayList pListY = new ArrayList();
		for( int i = 0; i < point.size(); i++ ) {
			pListX.add(Float.valueOf(((SytadexPoint) point.get(i)).x));
			pListY.add(Float.valueOf(((SytadexPoint) point.get(i)).y));
		}
		Pair pair = new Pair(pListX, pListY);
		return pair;
	}

	/**
	 * Joins slot i's values from the first, second-to-last and last batches when there are three
	 * or more, from the first and last when there are two, and from the first alone otherwise; x
	 * might read "10.0,12.5,13.0". An empty batch list throws.
	 */
	public SytadexPointStr getStringData(int i, int extra) {
		String x = "";
		String y = "";
		String s = "";
		if( this.pointBatches.size() >= 3 ) {
			x = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).x);
			x +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 2)).get(i)).x);
			x +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).x);
			y = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).y);
			y +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 2)).get(i)).y);
			y +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).y);
			s = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).size);
			s +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 2)).get(i)).size);
			s +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).size);
		} else if( this.pointBatches.size() >= 2 ) {
			x = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).x);
			x +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).x);
			y = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).y);
			y += "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).y);
			s = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).size);
			s +=  "," + String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(pointBatches.size() - 1)).get(i)).size);
		}else {
			x = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).x);
			y = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).y);
			s = String.valueOf(((SytadexPoint) ((ArrayList) this.pointBatches.get(0)).get(i)).size);
		}
		SytadexPointStr pStr = new SytadexPointStr(x, y, s);
		return pStr;
	}

	protected class SytadexPointStr
	{
		public String x;
		public String y;
		public String size;

		public SytadexPointStr(String x, String y, String size)
		{
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}

	/**
	 * x and y are in parent coordinates and size comes from MotionEvent.getSize; -1 in every field
	 * marks an absent pointer.
	 */
	protected class SytadexPoint 
	{
		public float x;
		public float y;
		public float size;
		public SytadexPoint(float x, float y, float size) {
			this.x = x;
			this.y = y;
			this.size = size;
		}
	}

	public void onError(String errCode, String errMsg) {
		// Code and message are JSON-quoted so they reach the script as valid string literals.
		loadUrl("javascript:" + SytadexManager.onStampErrorCallbackScriptName + "(" + JSONObject.quote(errCode) + "," + JSONObject.quote(errMsg) + ");");
	}

	protected void onStamp() {
		ArrayList<AbstractMap.SimpleEntry<String,String>> data = new ArrayList<AbstractMap.SimpleEntry<String,String>>();

		// The form data is copied before being cleared at the end; the remaining fields come from
		// SytadexManager, and the raw trace goes under "cl".
		data.addAll(_touchFormData);
		data.add(new AbstractMap.SimpleEntry("equipNo", SytadexManager.getInstance(this.getContext()).getDeviceId()));
		data.add(new AbstractMap.SimpleEntry("key", SytadexManager.API_KEY));
		data.add(new AbstractMap.SimpleEntry("equipTyp", SytadexManager.EQUIP_TYPE));

		double dLat = SytadexManager.getInstance(this.getContext()).getLatPoint();
		double dLng = SytadexManager.getInstance(this.getContext()).getLngPoint();
		data.add(new AbstractMap.SimpleEntry("curLati", String.valueOf(dLat)));
		data.add(new AbstractMap.SimpleEntry("curLongti", String.valueOf(dLng)));
		data.add(new AbstractMap.SimpleEntry("netTyp", SytadexManager._netTyp));
		data.add(new AbstractMap.SimpleEntry("mcc", SytadexManager._mcc));
		data.add(new AbstractMap.SimpleEntry("mnc", SytadexManager._mnc));
		data.add(new AbstractMap.SimpleEntry("lac", SytadexManager._lac));
		data.add(new AbstractMap.SimpleEntry("cellId", SytadexManager._cellId));
		data.add(new AbstractMap.SimpleEntry("basestationId", SytadexManager._baseStationId));
		data.add(new AbstractMap.SimpleEntry("cdmaLati", SytadexManager._baseStationLat));
		data.add(new AbstractMap.SimpleEntry("cdmaLongti", SytadexManager._baseStationLng));
		data.add(new AbstractMap.SimpleEntry("equipTyp", SytadexManager.EQUIP_TYPE));
		data.add(new AbstractMap.SimpleEntry("cl", this._rawAllTouchStr));

		int nOffset = TimeZone.getDefault().getRawOffset();
		// Uses the raw offset without daylight saving, converted to minutes with the sign flipped:
		// UTC+9 gives 32400000 ms, then 540, then "-540"; UTC gives "-00".
		String arrangeOffset = String.format("%s%02d", (nOffset>=0?"-":"+"),Math.abs(nOffset/(1000*60)));
		data.add(new AbstractMap.SimpleEntry("tzoffset", arrangeOffset));

		JSONObject encryptedData = new JSONObject();
		// If encryption throws, the empty object is sent, so the callback receives "{}".
		try {
			encryptedData = SytadexManager.getInstance(this.getContext()).encryptStampData(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		loadUrl("javascript:" + SytadexManager.onStampCallbackScriptName + "(" + JSONObject.quote(encryptedData.toString()) + ");");

		if (_touchFormData != null && ! _touchFormData.isEmpty()) {
			_touchFormData.clear();
		}
	}

	public void setAllowingTouchPointCount(int count) {
		allowingTouchPointCount = count;
	}

	public void setClientID(String aclientId) {
		clientId = aclientId;
	}

	public void setLocation(String lat, String lng) {
		// Forwards to SytadexManager.setLoc; the view keeps no copy.
		SytadexManager.setLoc(lat, lng);
	}

	public void setclientSecret(String aclientSecret) {
		clientSecret = aclientSecret;
	}
}

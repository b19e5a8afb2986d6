/*
 * Decides from point distances alone whether a set of touch points is accepted as a stamp.
 * checkStamp4 rejects more than MAX_POINT_COUNT points or fewer than two. It converts each point
 * from pixels to millimetres and measures every pair. It accepts only if the shortest pair is at
 * least 8.42 mm and the longest is at most sqrt(2738)+2.58, about 54.91 mm.
 */
package com.norletro.sytadex.service.sdk;

import java.util.ArrayList;

public class StampAppTestCase {

	protected static boolean checkStamp4(ArrayList aryPoint, int size, float ppix, float ppiy) {

		if ( size > SytadexManager.MAX_POINT_COUNT ) {
			return false;
		}

		// x,y 값 추출
		ArrayList<Float> aryPointX = new ArrayList();
		ArrayList<Float> aryPointY = new ArrayList();
		ArrayList<Float> aryPointSize = new ArrayList();
		for( StampBaseWebView.SytadexPoint pd : (ArrayList<StampBaseWebView.SytadexPoint>)aryPoint)
		{
			aryPointX.add(pd.x);
			aryPointY.add(pd.y);
			aryPointSize.add(pd.size);
		}

		int xSize = aryPointX.size();
		int ySize = aryPointY.size();
		SytadexLog.d("Size : "+size+" / xSize : "+xSize+" / ySize : "+ySize);
		
		// size is clamped to the points actually present. For example, size 5 with 4 points
		// becomes 4, while size 3 with 4 points stays 3 and the fourth point is ignored.
		if( size >= xSize || size >= ySize )
		{
			if( xSize > ySize )
			{
				size = ySize;
			}
			else
			{
				size = xSize;
			}
		}

		if( size <= 1 )
		{
			return false;
		}

		int xInx, i;
		float dpiX = ppix;
		float dpiY = ppiy;
		float x1, y1, x2, y2;
		int cnt = 0;

		// One slot per unordered pair: 4 points give 4*3/2 = 6 distances, filled as
		// (0,1),(0,2),(0,3),(1,2),(1,3),(2,3).
		float []compareFData = new float[size*(size-1)/2];

		for (i = 0; i < size-1; i++) {
			for (xInx = i+1; xInx < size; xInx++) {

				// Pixels divided by points per inch give inches, and times 25.4 give millimetres;
				// x 160 at 160 ppi becomes 25.4 mm.
				x1 = aryPointX.get(i)/dpiX*25.4f;
				y1 = aryPointY.get(i)/dpiY*25.4f;
				
				x2 = aryPointX.get(xInx)/dpiX*25.4f;
				y2 = aryPointY.get(xInx)/dpiY*25.4f;

				compareFData[cnt] = (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
				
				cnt++;
				SytadexLog.d("Compare "+ compareFData[cnt-1] + " -- " + i + " : " + aryPointX.get(i) + "," + aryPointY.get(i) + " " + xInx + " : " + aryPointX.get(xInx) + "," + aryPointY.get(xInx) );
			}
		}

		float min, max;
		min = compareFData[0];
		max = compareFData[0];
		for( i = 1; i < cnt; i++ )
		{
			if( max < compareFData[i] )
			{
				max = compareFData[i];
			}
			if( min > compareFData[i] )
			{
				min = compareFData[i];
			}
		}
		
		float maxLimit = (float)(Math.sqrt(2738.0f)+2.58);
		if (min < 8.42f) {
			SytadexLog.d("Min False -- Min : "+ min + " < MinLimit : " + 8.42f);
			return false;
		}
		else if (max > maxLimit) {

			SytadexLog.d("Max False -- Max : "+ max + " > MaxLimit : " + maxLimit);
			return false;
		}

		return true;
	}
}

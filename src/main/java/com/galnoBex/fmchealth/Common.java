/*
 * Holds static lookup tables shared across the app's screens. Title string resource IDs map to
 * activity classes and to icon drawables, exercise-kind codes map to drawables, and one list marks
 * the titles usable offline. A static initializer fills the maps once, when the class is first
 * used. The title arrays list menu entries in order, and their IDs act as keys into activities and
 * icons. downloadBitmap fetches an image over HTTP and decodes it, returning null on any failure.
 * FlushedInputStream is a stream wrapper whose skip keeps going when the underlying stream skips
 * nothing.
 */
package com.galnoBex.fmchealth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Lint suggests SparseArray for maps with Integer keys; this annotation suppresses that
 * suggestion.
 */
@SuppressLint("UseSparseArrays")
public class Common
{
    /**
     * Keyed by a title string resource ID. logout_title has no entry here, so looking it up
     * returns null even though it has an icon.
     */
    public static Map<Integer, Class> activities = new HashMap<Integer, Class>();
    /**
     * Keys are the same title IDs as in activities. All ten entries of the main-menu title array
     * have an icon here, and fhp020_title has one as well.
     */
    public static Map<Integer, Integer> icons = new HashMap<Integer, Integer>();
    /**
     * Codes run from "s00" to "s22", the same three-character form as the SPORT_KIND column in the
     * local database.
     */
    public static Map<String, Integer> sports = new HashMap<String, Integer>();	
    /**
     * Holds a single title, fhp003_title, which is also the first entry of the fhp029 submenu.
     */
    public static List<Integer> offlineActivities = new ArrayList<Integer>();

    /**
     * This runs once, when the class is initialised, so every reader sees the maps already filled.
     * The maps stay mutable and are not synchronized.
     */
    static
    {
        // 액티비티 class와 해당 액티비티의 제목 연결
        activities.put(R.string.fhp001_title,    fhp001.class);
        activities.put(R.string.fhp002_title,    fhp002.class);
        activities.put(R.string.fhp003_title,    fhp003.class);
        activities.put(R.string.fhp004_title,    fhp004.class);
        activities.put(R.string.fhp005_title,    fhp005.class);
        activities.put(R.string.fhp006_title,    fhp006.class);
        activities.put(R.string.fhp007_title,    fhp007.class);
        activities.put(R.string.fhp008_title,    fhp008.class);
        activities.put(R.string.fhp009_title,    fhp009.class);
        activities.put(R.string.fhp010_title,    fhp010.class);
        activities.put(R.string.fhp011_title,    fhp011.class);
        activities.put(R.string.fhp012_title,    fhp012.class);
        activities.put(R.string.fhp013_title,    fhp013.class);
        activities.put(R.string.fhp014_title,    fhp014.class);
        activities.put(R.string.fhp015_title,    fhp015.class);
        activities.put(R.string.fhp016_title,    fhp016.class);
        activities.put(R.string.fhp017_title,    fhp017.class);
        activities.put(R.string.fhp018_title,    fhp018.class);
        activities.put(R.string.fhp019_title,    fhp019.class);
        activities.put(R.string.fhp020_title,    fhp020.class);
        activities.put(R.string.fhp021_title,    fhp021.class);
        activities.put(R.string.fhp022_title,    fhp022.class);
        activities.put(R.string.fhp023_title,    fhp023.class);
        activities.put(R.string.fhp024_title,    null);
        activities.put(R.string.fhp025_title,    fhp025.class);
        activities.put(R.string.fhp026_title,    fhp026.class);
        activities.put(R.string.fhp027_title,    fhp027.class);
        activities.put(R.string.fhp028_title,    fhp028.class);
        activities.put(R.string.fhp029_title,    fhp029.class);
        activities.put(R.string.fhp030_title,    fhp030.class);
        activities.put(R.string.fhp031_title,    fhp031.class);
        activities.put(R.string.fhp032_title,    fhp032.class);
        activities.put(R.string.fhp033_title,    fhp033.class);
        activities.put(R.string.fhp034_title,    fhp034.class);
       
        activities.put(null,    fhp035.class);
        
        activities.put(R.string.fhp036_title,    fhp036.class);
        activities.put(R.string.fhp037_title,    fhp037.class);
        activities.put(R.string.fhp038_title,    fhp038.class);
        activities.put(R.string.fhp039_title,    fhp039.class);
        activities.put(R.string.fhp040_title,    fhp040.class);
        activities.put(R.string.fhp041_title,    fhp041.class);

        //메인 화면 각 아이콘에 해당하는 리소스(이미지) 연결
        icons.put(R.string.fhp029_title, R.drawable.fhp029);
        icons.put(R.string.fhp027_title, R.drawable.fhp027);
        icons.put(R.string.fhp015_title, R.drawable.fhp015);
        icons.put(R.string.fhp011_title, R.drawable.fhp011);
        icons.put(R.string.fhp028_title, R.drawable.fhp028);
        icons.put(R.string.fhp016_title, R.drawable.fhp016);
        icons.put(R.string.fhp019_title, R.drawable.fhp019);
        icons.put(R.string.fhp022_title, R.drawable.fhp022);
        icons.put(R.string.fhp020_title, R.drawable.fhp020);
        icons.put(R.string.fhp032_title, R.drawable.fhp032);
        icons.put(R.string.logout_title, R.drawable.logout);

        //운동 종류 코드에 해당하는 리소스(이미지) 연결
        sports.put("s00", R.drawable.s00);
        sports.put("s01", R.drawable.s01);
        sports.put("s02", R.drawable.s02);
        sports.put("s03", R.drawable.s03);
        sports.put("s04", R.drawable.s04);
        sports.put("s05", R.drawable.s05);
        sports.put("s06", R.drawable.s06);
        sports.put("s07", R.drawable.s07);
        sports.put("s08", R.drawable.s08);
        sports.put("s09", R.drawable.s09);
        sports.put("s10", R.drawable.s10);
        sports.put("s11", R.drawable.s11);
        sports.put("s12", R.drawable.s12);
        sports.put("s13", R.drawable.s13);
        sports.put("s14", R.drawable.s14);
        sports.put("s15", R.drawable.s15);
        sports.put("s16", R.drawable.s16);
        sports.put("s17", R.drawable.s17);
        sports.put("s18", R.drawable.s18);
        sports.put("s19", R.drawable.s19);
        sports.put("s20", R.drawable.s20);
        sports.put("s21", R.drawable.s21);
        sports.put("s22", R.drawable.s22);
              
        //오프라인 가능 메뉴
        offlineActivities.add(R.string.fhp003_title);
        
    }

    //메인 화면에 있는 아이콘의 제목 리소스
    public final static int[] fhp002_titles = {
        R.string.fhp027_title, //매일 30분 운동
        R.string.fhp029_title, //동작안내
        R.string.fhp028_title, //기록 입력 (앱)
        R.string.fhp016_title, //오래서기테스트
        R.string.fhp019_title, //집중력 인지테스트
        R.string.fhp015_title, //눈(시야 및 안압) 측정
        R.string.fhp022_title, //나의 상태확인
        R.string.fhp032_title, //비디오 시청
        R.string.fhp011_title, //치매 예비진단 검사
        R.string.logout_title //로그아웃
    };

    //매일 30분 운동에 대한 서브메뉴의 제목 리소스
    public final static int[] fhp027_titles = {
        R.string.fhp006_title, //GPS 운동
        R.string.fhp008_title  //수동입력 운동
    };

    //동작안내에 대한 서브메뉴의 제목 리소스
    public final static int[] fhp029_titles = {
        R.string.fhp003_title,
        R.string.fhp030_title, //근력운동 가이드
        R.string.fhp041_title  //동작   가이드
    };

    //기록 입력에 대한 서브메뉴의 제목 리소스
    public final static int[] fhp028_titles = {
        R.string.fhp005_title, //걸음수 기록
        R.string.fhp023_title  //내신체변화 기록
    };

    //치매 예방 진단 검사에 대한 서브메뉴의 제목 리소스
    public final static int[] fhp011_titles = {
        R.string.fhp020_title, 
        R.string.fhp012_title, 
        R.string.fhp013_title, 
        R.string.fhp025_title, 
        R.string.fhp026_title, 
        R.string.fhp014_title 
        };

    // URL에서 이미지를 내려받아 Bitmap으로 변환, 실패 시 null
    static Bitmap downloadBitmap(String url)
    {
        // Each call creates its own client and closes it in the outer finally, so no connection is
        // reused between downloads.
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet getRequest = new HttpGet(url);
        Bitmap bitmap;

        try
        {
            HttpResponse response = client.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200, for example 404, is logged and returns null without
            // reading the body; the outer finally still closes the client.
            if (statusCode != HttpStatus.SC_OK)
            {
                Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
                return null;
            }

            HttpEntity entity = response.getEntity();

            if (entity == null)
            {
                return null;
            }

            InputStream inputStream = null;

            try
            {
                inputStream = entity.getContent();
                // decodeStream returns null when the bytes are not a decodable image, so a 200
                // response can still yield null.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            finally
            {
                if (inputStream != null)
                {
                    // The stream is closed and the entity consumed even if decoding throws; an
                    // IOException from these calls falls to the catch below and returns null.
                    inputStream.close();
                }
                entity.consumeContent();
            }
        }
        catch (Exception e)
        {
            // Aborting releases the connection of a request that failed part way.
            getRequest.abort();
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + url + "\n" + e.toString());
            return null;
        }
        finally
        {
            if (client != null)
            {
                client.close();
            }
        }

        return bitmap;
    }

    // skip()이 0을 반환해도 끝까지 건너뛰도록 보정한 스트림
    static class FlushedInputStream extends FilterInputStream
    {
        public FlushedInputStream(InputStream inputStream)
        {
            super(inputStream);
        }

        /**
         * Loops until n bytes are skipped. When the inner skip returns 0, which can happen before
         * the end of the stream, one read() decides the case: a negative result means end of
         * stream, so the count so far is returned; otherwise the byte read counts as one skipped.
         * Example with n=10: skip gives 4, then 0 and read() returns a byte (total 5), then
         * skip(5) gives 5, so 10 is returned. If n is 0 or less, the loop never runs and 0 is
         * returned.
         */
        @Override
        public long skip(long n) throws IOException
        {
            long totalBytesSkipped;
            long bytesSkipped;

            for (totalBytesSkipped = 0L; totalBytesSkipped < n; totalBytesSkipped += bytesSkipped)
            {
                bytesSkipped = in.skip(n - totalBytesSkipped);

                if (bytesSkipped == 0L)
                {
                    int bytes = read();

                    if (bytes < 0)
                    {
                        return totalBytesSkipped;
                    }

                    bytesSkipped = 1L;
                }
            }

            return totalBytesSkipped;
        }
    }
}

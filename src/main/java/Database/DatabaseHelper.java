/*
 * Creates and versions the app's local SQLite schema, which has four tables: the remembered login
 * and profile with the latest body measurements, exercise records, exercise kinds and GPS points.
 * SQLiteOpenHelper calls onCreate when the database file does not yet exist. It calls onUpgrade
 * when the stored version is lower than DATABASE_VERSION. An upgrade drops all four tables and
 * rebuilds them, so every stored row is lost. closeForReuse closes the connection the helper
 * itself opened, while close acts only on the public db field.
 */
package Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	// FMC 헬스 DB 버젼 정보
	public static final int    DATABASE_VERSION = 10;
	public static final String DATABASE_NAME = "FMCHealth.db";
	/**
	 * close() closes this connection when it is set; it is separate from the connection the helper
	 * opens and closeForReuse closes.
	 */
	public SQLiteDatabase db;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db) {
		createDatabase(db);
	}

	/**
	 * Because of IF NOT EXISTS, each statement does nothing for a table that already exists, so
	 * calling this again keeps existing tables and their rows.
	 */
	private void createDatabase(SQLiteDatabase db){
		// 로그인 정보 유지를 위한 테이블
		String REMEMBER_ME = "create table IF NOT EXISTS REMEMBER_ME "
				+ "(USER_ID      VARCHAR(10)," 
				+ "USER_PW      VARCHAR(40)," 
				+ "USER_NM      VARCHAR(40)," 
				+ "USER_NICK_NM VARCHAR(40)," 
				+ "SEX          CHAR(1)," 
				+ "BIRTHDAY     DATE," 
				+ "LOGIN_FLG    CHAR(1)," 
				+ "REMEM_FLG    CHAR(1),"
				+ "LAST_WEIGHT   NUMBER(4,1),"
				+ "LAST_HEIGHT   NUMBER(4,1),"
				+ "LAST_WAIST    NUMBER(3,1),"
				+ "LAST_FAT      NUMBER(3,1),"
				+ "LAST_BMI      NUMBER(3,1),"
				+ "LAST_FLG CHAR(1) );";
		db.execSQL(REMEMBER_ME);

		// 운동 기록 정보
		String SPORT_REC = "create table IF NOT EXISTS SPORT_REC ("
				+ "SP_SEQ          INTEGER PRIMARY KEY AUTOINCREMENT," 
				+ "USER_ID         VARCHAR2(10),"
				+ "WEIGHT          NUMBER(4,1)," 
				+ "SPORT_DT        VARCHAR2(20)," 
				+ "SPORT_TIME_S    VARCHAR2(10)," 
				+ "SPORT_KIND      VARCHAR2(3),"
				+ "SPORT_H         NUMBER(3,0)," 
				+ "SPORT_M         NUMBER(2,0)," 
				+ "SPORT_S         NUMBER(2,0)," 
				+ "SPORT_DIST      NUMBER(6,2),"
				+ "SPORT_CALORIES  NUMBER(7,1),"
				+ "SPORT_STEP      NUMBER(10),"
				+ "HANG_FLG    	   VARCHAR2(10));";
		db.execSQL(SPORT_REC);

		// 운동 정보
		String SPORT_KIND = "create table IF NOT EXISTS SPORT_KIND ("
				+ "SPORT_KIND      VARCHAR2(3)," 
				+ "SPORT_KIND_NM   VARCHAR2(100)," 
				+ "SPORT_PIC       VARCHAR2(10)," 
				+ "BASE_CALOR      " + "NUMBER(20,2),"
				+ "CREA_DT         DATETIME);";
		db.execSQL(SPORT_KIND);

		// GPS 입력 정보
		String SPORT_GPS_REC = "create table IF NOT EXISTS SPORT_GPS_REC ("
			+ "SP_GPS_SEQ      INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ "SP_SEQ           NUMBER(20,0)," 
			+ "SER_SP_SEQ           NUMBER(20,0),"
			+ "SP_TIME         DATETIME," 
			+ "SP_LNG          VARCHAR2(20)," 
			+ "SP_LAT          VARCHAR2(20));";
		db.execSQL(SPORT_GPS_REC);
	}

	/**
	 * No foreign keys are declared between these tables, so the order of the drops does not
	 * matter.
	 */
	private void dropDatabase(SQLiteDatabase db){
		String REMEMBER_ME = "drop table IF EXISTS REMEMBER_ME";
		db.execSQL(REMEMBER_ME);
		
		String SPORT_REC = "drop table IF EXISTS SPORT_REC";
		db.execSQL(SPORT_REC);
		
		String SPORT_KIND = "drop table IF EXISTS SPORT_KIND";
		db.execSQL(SPORT_KIND);
		
		String SPORT_GPS_REC = "drop table IF EXISTS SPORT_GPS_REC";
		db.execSQL(SPORT_GPS_REC);
	}
	
	/**
	 * oldVersion and newVersion are ignored: every upgrade drops and recreates all tables, so data
	 * from earlier versions is discarded rather than migrated.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropDatabase(db);
		onCreate(db);
		
	}

	public void close() {
		if (db != null) db.close(); // make sure to close it
	}
	
	public void closeForReuse() {
		super.close(); //Close only the openhelper
	}
}

package com.sytadex.stampcard.wallet.web;

public class AppConst {

    public static final String CONTENT_VERSION = "0"; //이벤트 캐쉬 버전
    /**
     * Scheme prefix for app URLs.
     */
    public static final String PREFIX = "stampcardwallet://";
    public static final String LOG_TAG = "StampCardWallet";
    public static final boolean LOG_FLAG = true;

    public static final boolean LOAD_FROM_ASSET = true;  //asset 에서 이벤트 파일 로딩

    public static final boolean IS_TEST_SERVER = true; //true - 테스트 서버 사용 , false - 정식 서버 사용
    /**
     * Chosen at compile time from IS_TEST_SERVER.
     */
    public static final String CONTENTS_SERVER_REAL = IS_TEST_SERVER  ? "https://contents-dev.example/" : "https://contents.example/";

}

/*
 * Holds the absolute URLs of the server's endpoints as string constants, one PHP script per
 * action, all under the same couple_diary API path on a single host. Activities pass them to
 * HttpModel.post together with their RequestParams, and changing the host means editing every
 * entry.
 */
package com.dordalio.couplediary2;

public class HTTP_PATH {
	
	/**
	 * Each value is a full URL including the scheme, so callers use it directly as the request
	 * address without joining it to a base path.
	 */
	public static final String CONNECTION_USER = "http://203.0.113.10/api/couple_diary/connection_user.php";
	public static final String PUSH_CONNECTION_MEMBER = "http://203.0.113.10/api/couple_diary/push_connection_member.php";
	public static final String CHECK_CONNECTION = "http://203.0.113.10/api/couple_diary/check_connection.php";
	public static final String SELECT_DIARY = "http://203.0.113.10/api/couple_diary/select_diary.php";
	public static final String WRITE_DIARY = "http://203.0.113.10/api/couple_diary/write_diary.php";
	public static final String SELECT_DIARY_DETAIL = "http://203.0.113.10/api/couple_diary/select_diary_detail.php";
	public static final String NEXT_DIARY = "http://203.0.113.10/api/couple_diary/next_diary.php";
	public static final String SHOW_DIARY = "http://203.0.113.10/api/couple_diary/show_diary.php";
	public static final String SELECT_QUESTIONS = "http://203.0.113.10/api/couple_diary/select_questions.php";
	public static final String WRITE_QUESTION = "http://203.0.113.10/api/couple_diary/write_question.php";
	public static final String REMOVE_QUESTION = "http://203.0.113.10/api/couple_diary/remove_question.php";
	public static final String CHECK_ORDER_DATE = "http://203.0.113.10/api/couple_diary/check_order_date.php";
	public static final String DISCONNECT_COUPLE = "http://203.0.113.10/api/couple_diary/disconnect_couple.php";
	public static final String CHANGE_QUESTION = "http://203.0.113.10/api/couple_diary/change_question.php";
	public static final String NICKNAME = "http://203.0.113.10/api/couple_diary/nickname.php";
	public static final String CHANGE_NICKNAME = "http://203.0.113.10/api/couple_diary/change_nickname.php";
	public static final String SELECT_REPLY = "http://203.0.113.10/api/couple_diary/select_reply.php";
	public static final String INSERT_REPLY = "http://203.0.113.10/api/couple_diary/insert_reply.php";
	public static final String REMOVE_REPLY = "http://203.0.113.10/api/couple_diary/remove_reply.php";
	public static final String REMOVE_DIARY = "http://203.0.113.10/api/couple_diary/remove_diary.php";
	public static final String CONNECT_EMAIL = "http://203.0.113.10/api/couple_diary/connect_email.php";
	/**
	 * LOGIN is posted by ConnectEmailActivity with the email, a SHA-512 token and the device push
	 * token; a 401 reply is reported to the user as not_login_info.
	 */
	public static final String LOGIN = "http://203.0.113.10/api/couple_diary/login.php";
	/**
	 * FORGOT_PASSWORD receives only the email typed in the recovery dialog, and its reply is read
	 * through a text response handler.
	 */
	public static final String FORGOT_PASSWORD = "http://203.0.113.10/api/couple_diary/forgot_password.php";
	/**
	 * CHANGE_PASSWORD receives the stored email with current_token and new_token, each the SHA-512
	 * of the email plus a password; a 409 reply is shown to the user as not_login_info.
	 */
	public static final String CHANGE_PASSWORD = "http://203.0.113.10/api/couple_diary/change_password.php";
	public static final String UPDATE_USER_PUSH_ID = "http://203.0.113.10/api/couple_diary/update_user_push_id.php";
	public static final String SELECT_DIARY_HISTORY = "http://203.0.113.10/api/couple_diary/select_diary_history.php";
	public static final String QUESTION_GOOD = "http://203.0.113.10/api/couple_diary/question_good.php";
	public static final String QUESTION_BAD = "http://203.0.113.10/api/couple_diary/question_bad.php";
}

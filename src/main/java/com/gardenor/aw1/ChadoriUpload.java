/*
 * Runs a login-then-upload screen: it signs a user in against a remote XML service, then swaps to
 * an upload form and posts a recording as a multipart request. Login goes through postRequest and
 * parseResultXml, which store userId and userNickName in shared fields that the later upload
 * reads. A successful login also fills boardItems from the menu reply, and the two spinners pick
 * selectedSubCategory from that list. Credentials can be kept in files under
 * MainActivity.versionDir, with the password passed through AesCrypto, and a saved password file
 * ticks the auto-login box at start, which launches AutoLoginTask. Each AsyncTask shows a
 * non-cancelable progress dialog, but the login requests run on the main thread from
 * onPostExecute, which the StrictMode policy set in onCreate permits.
 */
package com.gardenor.aw1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity is itself the click listener for the login, web link, settings, checkbox and upload
 * views, and the first selection listener for both spinners.
 */
public class ChadoriUpload extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Looked up again from the current layout in onClick and in the save methods, so they point at
	 * login-page views and are null before the first login tap.
	 */
	private EditText idInput, passwordInput; // id,비밀번호 EditText
	private EditText titleInput, locationInput, textInput; // 제목, 경로, 본문 EditText
	private Button loginButton;
	private CheckBox autoLoginCheck;
	private ImageButton settingButton, webLinkButton;
	/**
	 * Filled as a side effect of parseResultXml on a login reply and sent with every upload; they
	 * stay null until a reply carries the USER_ID and USER_NICK_NAME tags.
	 */
	private String userId, userNickName; // 아이디, 닉네임 받아오는 변수
	private Button uploadButton; // 전송 버튼
	private Spinner boardSpinner, subBoardSpinner; // 게시판, 세부 항목 Spinner
	/**
	 * Rebuilt on each board selection from getBoardTitles, so its positions line up with the rank
	 * that getBoardGubun counts.
	 */
	ArrayAdapter<CharSequence> subBoardAdapter;
	private String encryptedPw; // 암호화된 비밀번호 저장
	/**
	 * Set only by the sub-spinner listener installed in onItemSelected; null until that listener
	 * has fired.
	 */
	private String selectedSubCategory; // 서버에 전송할 세부 항목으로 값 저장
	/**
	 * Appended to by parseMenuXml and never cleared here, so each fetchRealMenu call adds to what
	 * is already there; list order fixes the ranks getBoardGubun counts.
	 */
	ArrayList<BoardItem> boardItems = new ArrayList<BoardItem>(); // 특정 게시판과 해당 세부항목의 값

	// Xml 파싱과 관련된 클래스
	class HttpResult {
		/**
		 * Text of the <result> element; login treats the value "false" as failure.
		 */
		String resultText; // xml 결과
		/**
		 * Holds the USER_NICK_NAME text in a login reply, so on success it is the nickname;
		 * parseMenuXml never sets it.
		 */
		String code; // xml 코드
	}

	/*
	 * AsyncTask<Parameter, Progress, Result> Parameter : 명령(예:문자열) Progress : 진행
	 * 값(예:퍼센트) Result : 결과 값(예:문자열)
	 */
	// 로그인 화면 처리 담당
	public class LoginTask extends AsyncTask<Object, Integer, Integer> {

		/**
		 * Created and shown in onPreExecute and dismissed in onWorkFinished, so it exists only
		 * between those two callbacks.
		 */
		ProgressDialog dialog;
		String id = "";
		String pass = "";
		String xml = "";

		@Override
		protected Integer doInBackground(Object... params) {
			return performWork(params);
		}

		/**
		 * No background work: returns 1 at once, and the real login request happens in
		 * onWorkFinished on the main thread.
		 */
		protected Integer performWork(Object... params) {
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onWorkProgress(progress);
		}

		protected void onWorkProgress(Integer... progress) {
		};

		@Override
		protected void onPostExecute(Integer result) {
			onWorkFinished(result);
		}

		protected void onWorkFinished(Integer result) {
			// Reads idInput and passwordInput, which onClick looked up just before execute; on
			// success login also replaces the layout.
			login(idInput.getText().toString(),
					passwordInput.getText().toString());
			// Dismissed only after login returns, whether it switched to the upload page or showed
			// the wrong-password alert.
			dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChadoriUpload.this);
			String message = getString(R.string.connecting_msg);
			dialog.setMessage(message);
			// Not cancelable, so the user can't leave the dialog while the task is running.
			dialog.setCancelable(false);
			dialog.show();
		}

	}

	/**
	 * Started from onCreate when the auto-login box is checked; reads the stored credentials off
	 * the main thread, then logs in without rewriting them.
	 */
	public class AutoLoginTask extends AsyncTask<Object, Integer, Integer> {

		ProgressDialog dialog;

		String savedId = "";
		String savedEncryptedPw = "";
		String decryptedPw = "";

		@Override
		protected Integer doInBackground(Object... params) {
			return performWork(params);
		}

		protected Integer performWork(Object... params) {
			// Both reads give "" when the file can't be opened, and the id is written to the debug
			// log.
			savedId = readLoginId();
			Log.d("temp", "temp=====================" + savedId);
			savedEncryptedPw = readLoginPassword();
			try {
				// If decryption throws, the error is only printed and decryptedPw stays "", so an
				// empty password is sent.
				decryptedPw = AesCrypto.decrypt(savedEncryptedPw);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onWorkProgress(progress);
		}

		protected void onWorkProgress(Integer... progress) {
		};

		@Override
		protected void onPostExecute(Integer result) {
			onWorkFinished(result);
		}

		protected void onWorkFinished(Integer result) {
			// With the box checked, logs in with the stored id and decrypted password through
			// loginNoSave, leaving the files untouched; otherwise it falls back to login with the
			// field texts.
			if (autoLoginCheck.isChecked())
				loginNoSave(savedId, decryptedPw);
			else
				login(idInput.getText().toString(), passwordInput.getText()
						.toString());
			dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChadoriUpload.this);
			String message = getString(R.string.connecting_msg);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.show();
		}

	}

	// 업로드 담당 비동기 처리
	public class UploadTask extends AsyncTask<Object, Integer, Integer> {

		ProgressDialog dialog;
		String title = "";
		String text = "";
		/**
		 * Built when the task is constructed, from recordingsDir, which ends in a slash, plus the
		 * file name DownloadPlayer holds; it is never null, so uploadPost always adds the file
		 * part.
		 */
		File uploadFile = new File(recordingsDir + DownloadPlayer.uploadFileName);
		int msgCnt = 0;
		float ratio = 0;

		@Override
		protected Integer doInBackground(Object... params) {
			return performWork(params);
		}

		protected Integer performWork(Object... params) {
			// Runs on the worker thread and reads the three fields onClick checked as non-empty;
			// id and nickname come from the last login reply, the category from the sub-spinner.
			boolean posted = uploadPost(userId, userNickName, selectedSubCategory,
					titleInput.getText().toString(),
					locationInput.getText().toString(),
					textInput.getText().toString(), uploadFile, "android");
			// Maps uploadPost's boolean to 1 or 0 for onWorkFinished.
			return posted ? 1 : 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			onWorkProgress(progress);
		}

		protected void onWorkProgress(Integer... progress) {
		};

		@Override
		protected void onPostExecute(Integer result) {
			onWorkFinished(result);
		}

		protected void onWorkFinished(Integer result) {
			// Dismissed before either outcome is shown.
			dialog.dismiss();
			if (result != 1) {
				new AlertDialog.Builder(ChadoriUpload.this)
						.setMessage(R.string.upload_failed)
						.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			Toast.makeText(getApplicationContext(), R.string.upload_success,
					Toast.LENGTH_LONG).show();
			// The activity closes only on success; after a failure it stays open with the same
			// input so the user can send again.
			finish();
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ChadoriUpload.this);
			String message = getString(R.string.connecting_msg);
			dialog.setMessage(message);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * Sends the pairs as a UTF-8 form body in a POST and parses the reply with parseResultXml.
	 * Returns null when the request throws, the reply has no body, or parsing finds neither result
	 * nor nickname; userId may still have been set before that.
	 */
	private HttpResult postRequest(String url,
			List<NameValuePair> nameValuePairs) {
		HttpResult result = null;
		try {
			// A new client is created for each call; nothing is shared between requests.
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String xml = EntityUtils.toString(entity);
				result = parseResultXml(xml);
			}
		} catch (Exception e) {
			Log.e("ResistrationUtil", e.toString());
			e.printStackTrace();
		} finally {
			// The finally block logs the outcome whether or not an exception was thrown.
			String msg = "postHttp Reslut is null....";
			if (result != null)
				msg = "postHttp result : " + result.resultText + "  code : " + result.code;
			Log.i("ResistrationUtil", msg);
		}
		return result;
	}

	// 파싱 메소드
	private HttpResult parseResultXml(String xml) {
		// Starts empty; the finally step turns it into null when neither result nor USER_NICK_NAME
		// was found, so callers see null rather than an empty object.
		HttpResult result = new HttpResult();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(xml));

			int eventType = xpp.getEventType();
			String tag = "";
			// Only start tags matter; nextText reads an element's text and leaves the parser on
			// its end tag, so the next() below moves past that element.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					if (tag.equalsIgnoreCase("result"))
						result.resultText = xpp.nextText();
					else if (tag.equalsIgnoreCase("USER_ID")) {
						// Stored on the activity, not in the result, so the id is kept for
						// uploadPost but does not count toward the null check in finally.
						userId = xpp.nextText();
					} else if (tag.equalsIgnoreCase("USER_NICK_NAME")) {
						// The nickname doubles as code, which login treats as the success marker
						// and returns.
						result.code = xpp.nextText();
						userNickName = result.code;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e("ResistrationUtil", "parsingResultXml " + e.toString());
			e.printStackTrace();
		} finally {
			if (result.resultText == null && result.code == null)
				result = null;
		}
		return result;
	}

	// 레알menu를 갖고오기 위한 코드
	private HttpResult postMenuRequest(String url,
			List<NameValuePair> nameValuePairs) {
		// Same request shape as postRequest but parsed with parseMenuXml, whose HttpResult never
		// has resultText or code set; the outcome that matters is boardItems being filled. Returns
		// null only when the request throws or the reply has no body.
		HttpResult result = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String xml = EntityUtils.toString(entity);
				result = parseMenuXml(xml);
			}
		} catch (Exception e) {
			Log.e("MenuUtil", e.toString());
			e.printStackTrace();
		} finally {
			String msg = "postHttpmenu Reslut is null....";
			if (result != null)
				msg = "postHttpmenu result : " + result.resultText + "  code : "
						+ result.code;
			Log.i("MenuUtil", msg);
		}
		return result;
	}

	/**
	 * Expects each BOARD element before the TITLE and GUBUN elements that belong to it, and a
	 * TITLE before its GUBUN, because the GUBUN tag is what adds the current item to boardItems. A
	 * TITLE or GUBUN seen before any BOARD hits a null boardItem; the exception ends parsing and
	 * items already added stay. The returned HttpResult always has both fields null.
	 */
	private HttpResult parseMenuXml(String xml) {
		HttpResult result = new HttpResult();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			String tag = "";
			BoardItem boardItem = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = xpp.getName();
					if( tag.equalsIgnoreCase("BOARD")) {
						boardItem = new BoardItem();
						boardItem.boardName = xpp.nextText();
						// A board name other than these two keeps the constructor's type 0, so it
						// shares type 0 with the first board.
						if (boardItem.boardName.equalsIgnoreCase("레알신고"))
							boardItem.type = 0;
						else if (boardItem.boardName.equalsIgnoreCase("레알추천"))
							boardItem.type = 1;
					} else if (tag.equalsIgnoreCase("REPORT_TITLE")) {
						boardItem.title = xpp.nextText();
					} else if (tag.equalsIgnoreCase("REPORT_GUBUN")) {
						boardItem.category = xpp.nextText();
						// An item reaches boardItems only when its GUBUN arrives; one with a title
						// but no GUBUN is never added.
						boardItems.add(boardItem);
					} else if (tag.equalsIgnoreCase("RECOMMEND_TITLE")) {
						boardItem.title = xpp.nextText();
					} else if (tag.equalsIgnoreCase("RECOMMEND_GUBUN")) {
						boardItem.category = xpp.nextText();
						boardItems.add(boardItem);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.e("MenuUtil", "parsingResultXml " + e.toString());
			e.printStackTrace();
		}
		
		for (int i=0; i< boardItems.size();i++) {
		}
		return result;
	}

	/**
	 * Returns the category of the rank-th item of the given type, counting from 0 in list order,
	 * or "" when there are fewer. Example: types [0, 1, 0, 0], type 0 and rank 1: item 0 matches
	 * with count 0, so count becomes 1; item 1 is skipped; item 2 matches with count 1 and its
	 * category is returned. Because getBoardTitles lists titles in the same order, a sub-spinner
	 * position maps straight to this rank.
	 */
	public String getBoardGubun(int type, int rank) {
		String result = "";
		if (boardItems == null)
			return result;

		int categoryCnt = 0; // 레알신고와 레알추천 중 table에서 찾은 항목 순위
		for (int i = 0; i < boardItems.size(); i++) {
			if (boardItems.get(i).type == type) {
				if (rank == categoryCnt) {
					result = boardItems.get(i).category;
					return result;
				} else
					categoryCnt++;
			}
		}
		return result;
	}

	// Spinner 항목 추출 메소드
	public String fetchRealMenu(String type) {
		// With parseMenuXml leaving resultText null, the check below fails and null is returned,
		// so callers rely only on the side effect of filling boardItems.
		String xml = "";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", type));
		HttpResult result = postMenuRequest(
				"http://xml.roadboard.example/realMenu.cnb", nameValuePairs);
		if (result != null && result.resultText != null
				&& !result.resultText.equals("false") && result.code != null
				&& !result.code.equals("")) {
			xml = result.code;
			return xml;
		} else {
			xml = null;
		}
		return xml;
	}

	// 로그인 메소드
	public String login(String id, String pw) {
		// Sends id as email and pw as pass. Success needs a reply whose result isn't "false" and
		// whose nickname is non-empty; it then saves or clears stored credentials, switches to the
		// upload layout and returns the nickname. On failure it shows wrong_pass, leaves the login
		// page as it is and returns null.
		String xml = "";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", id));
		nameValuePairs.add(new BasicNameValuePair("pass", pw));
		HttpResult result = postRequest(
				"http://xml.roadboard.example/login/login.cnb", nameValuePairs);
		if (result != null && !result.resultText.equals("false") && result.code != null
				&& !result.code.equals("")) {
			// Saving must come before setContentView below: saveLoginId and saveLoginPassword look
			// their fields up in the current layout, which here is still the login page.
			if (autoLoginCheck.isChecked()) {
				saveLoginId();
				saveLoginPassword();
			} else {
				if (!autoLoginCheck.isChecked()) {
					// Only the password file is removed; the id file stays, and initLoginViews
					// decides the checkbox from the password file alone.
					File file = new File(MainActivity.versionDir
							+ "/login_pwd.txt");
					if (file.exists()) {
						file.delete();
					}
				}
			}
			setContentView(R.layout.upload);
			// Fills boardItems before the spinners are wired; this code sets no adapter on
			// boardSpinner itself.
			fetchRealMenu("android");

			uploadButton = (Button) findViewById(R.id.file_upload);
			uploadButton.setOnClickListener(this); // 전송 버튼 누르는 이벤트 리스너 생성 및 실행.

			boardSpinner = (Spinner) findViewById(R.id.category);
			boardSpinner.setOnItemSelectedListener(this);
			subBoardSpinner = (Spinner) findViewById(R.id.sub_category);
			subBoardSpinner.setOnItemSelectedListener(this);

			settingButton = (ImageButton) findViewById(R.id.settingBtn);
			// Registered so both a long press and the click handler open the settings context
			// menu.
			registerForContextMenu(settingButton);
			settingButton.setOnClickListener(this);

			TextView fileName = (TextView) findViewById(R.id.sel_filename);
			fileName.setText(DownloadPlayer.uploadFileName);
			xml = result.code;
			return xml;

		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.wrong_pass)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {

								}
							}).show();
			xml = null;
		}
		return xml;
	}

	// 특정 게시판 항목 추출 메소드
	public ArrayList<String> getBoardTitles(int type) {
		// Titles of every item of the given type in list order, empty if none; the order matches
		// the ranks getBoardGubun counts.
		ArrayList<String> result = new ArrayList<String>();
		if (boardItems == null)
			return result;
		for (int i = 0; i < boardItems.size(); i++) {
			if (boardItems.get(i).type == type) {
				result.add(boardItems.get(i).title);
			}
		}
		return result;
	}

	/**
	 * Must run after the login layout is set, since it looks up its views there. The box starts
	 * checked only when login_pwd.txt exists under versionDir; the id file alone is not enough.
	 */
	public void initLoginViews() {
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);

		webLinkButton = (ImageButton) findViewById(R.id.weblink);
		webLinkButton.setOnClickListener(this);

		autoLoginCheck = (CheckBox) findViewById(R.id.auto_check);
		if (new File(MainActivity.versionDir + "/login_pwd.txt").exists())
			autoLoginCheck.setChecked(true);
		else
			autoLoginCheck.setChecked(false);
		autoLoginCheck.setOnClickListener(this);
	}

	// 파일 업로드 메소드
	public boolean uploadPost(String id, String name, String gubun,
			String title, String location, String text, File file, String type) {
		// true if the server response contains "true"
		boolean result = false;

		// Builds a multipart POST with UTF-8 text parts for the action, id, nickname, category,
		// title, place and content, an optional file part and the registration type. Any
		// exception, for example a file name with no dot, where lastIndexOf gives -1 and substring
		// throws, ends in false.
		try {
			// server address url
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(
					"http://xml.roadboard.example/board/boardProc.cnb");

			/* multi part taker making module */
			MultipartEntity multipart = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);

			multipart.addPart("proc", new StringBody("insert", Charset.forName("UTF-8")));
			multipart.addPart("id", new StringBody(id, Charset.forName("UTF-8")));
			multipart.addPart("userNickName", new StringBody(name, Charset.forName("UTF-8")));
			multipart.addPart("gubun", new StringBody(gubun, Charset.forName("UTF-8")));
			multipart.addPart("title", new StringBody(title, Charset.forName("UTF-8")));
			multipart.addPart("place", new StringBody(location, Charset.forName("UTF-8")));
			multipart.addPart("content", new StringBody(text, Charset.forName("UTF-8")));
			if (file != null) {
				String fileName = file.getName();
				// The name sent is a random non-negative int plus the original extension: for
				// "clip.3gp" and 48213 it becomes "48213.3gp".
				int ran = new Random().nextInt(Integer.MAX_VALUE);
				String newFileName = ran
						+ fileName.substring(fileName.lastIndexOf("."),
								fileName.length());
				// The new name is URL-encoded and the body is sent as generic binary.
				FileBody Fbody = new FileBody(file,
						URLEncoder.encode(newFileName, "UTF-8"),
						"application/octet-stream", "UTF-8");
				multipart.addPart("uploadfile1", Fbody);
			}
			multipart.addPart("regType", new StringBody(type, Charset.forName("UTF-8")));
			post.setEntity(multipart);

			/* get response data */
			HttpResponse response = client.execute(post);
			HttpEntity resEntity = response.getEntity();

			/* in case of response is exist */
			if (resEntity != null) {
				/* returned sting of xml */
				String xml = EntityUtils.toString(resEntity);
				Log.i("ContentUtil", "xml : " + xml);
				// Any occurrence of "true" anywhere in the reply counts as success; no XML is
				// parsed here.
				if (xml.contains("true"))
					result = true;
			}
		} catch (Exception e) {
			Log.e("ContentUtil", e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Ends in a slash, so the upload file name is appended directly; it is set when the activity
	 * is created, before any UploadTask reads it.
	 */
	private String recordingsDir = Environment.getExternalStorageDirectory()
			+ "/AutoCapsule/Recordings/";

	// 로그인 (로그인 정보 저장 없음)
	public String loginNoSave(String id, String pw) {
		// Same request and success test as login, but it never writes or deletes the credential
		// files, so the values AutoLoginTask read stay as they were. The menu is fetched after the
		// views are wired; nothing reads boardItems until a board is selected.
		String xml = "";
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", id));
		nameValuePairs.add(new BasicNameValuePair("pass", pw));
		HttpResult result = postRequest(
				"http://xml.roadboard.example/login/login.cnb", nameValuePairs);
		if (result != null && !result.resultText.equals("false") && result.code != null
				&& !result.code.equals("")) {
			setContentView(R.layout.upload);
			uploadButton = (Button) findViewById(R.id.file_upload);
			uploadButton.setOnClickListener(this); // 전송 버튼 누르는 이벤트 리스너 생성 및 실행.

			boardSpinner = (Spinner) findViewById(R.id.category);
			boardSpinner.setOnItemSelectedListener(this);
			subBoardSpinner = (Spinner) findViewById(R.id.sub_category);
			subBoardSpinner.setOnItemSelectedListener(this);

			settingButton = (ImageButton) findViewById(R.id.settingBtn);
			registerForContextMenu(settingButton);
			settingButton.setOnClickListener(this);

			TextView fileName = (TextView) findViewById(R.id.sel_filename);
			fileName.setText(DownloadPlayer.uploadFileName);
			fetchRealMenu("android");
			xml = result.code;
			return xml;

		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.wrong_pass)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
								}
							}).show();
			xml = null;
		}
		return xml;
	}

	/**
	 * Overwrites login_id.txt under versionDir with the id field's text in UTF-8. It finds the
	 * field in the current layout, so it only works while the login page is shown.
	 */
	public void saveLoginId() {
		File file = new File(MainActivity.versionDir + "/login_id.txt");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fos, "UTF8"));
			idInput = (EditText) findViewById(R.id.ssidEdtxt);
			writer.write(idInput.getText().toString());
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		/********************* 로그인 ID 저장코드 ********************/
	}

	/**
	 * Encrypts the password field's text with AesCrypto and overwrites login_pwd.txt with it. An
	 * encryption error is only printed, and the write goes ahead with whatever encryptedPw already
	 * holds.
	 */
	public void saveLoginPassword() {
		File file = new File(MainActivity.versionDir + "/login_pwd.txt");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fos, "UTF8"));
			try {
				passwordInput = (EditText) findViewById(R.id.passtxt1);
				encryptedPw = AesCrypto.encrypt(passwordInput.getText()
						.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			writer.write(encryptedPw);
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		/********************* 로그인 비밀번호 저장코드 ********************/
	}

	/**
	 * Reads login_id.txt through openFileInput, the app's private file store, joining lines with
	 * no separator. A missing file or any read error is logged and gives "".
	 */
	public String readLoginId() {
		String result = "";
		try {
			InputStream in_s = openFileInput("login_id.txt");
			if (in_s != null) {
				InputStreamReader tmp = new InputStreamReader(in_s);
				BufferedReader reader = new BufferedReader(tmp);
				StringBuilder data = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					data.append(str);
				}
				in_s.close();
				result = data.toString();
			}
		} catch (Exception e) {
			Log.e("makeTextFileee", e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as readLoginId for the password file; the text returned is still encrypted and
	 * AutoLoginTask decrypts it.
	 */
	public String readLoginPassword() {
		String result = "";
		try {
			InputStream in_s = openFileInput("login_pwd.txt");
			if (in_s != null) {
				InputStreamReader tmp = new InputStreamReader(in_s);
				BufferedReader reader = new BufferedReader(tmp);
				StringBuilder data = new StringBuilder();
				String str;
				while ((str = reader.readLine()) != null) {
					data.append(str);
				}
				in_s.close();
				result = data.toString();
			}
		} catch (Exception e) {
			Log.e("makeTextFileee", e.toString());
			e.printStackTrace();
		}
		return result;
	}

	// input filters: only letters and digits (idFilter also allows - and _)
	protected InputFilter idFilter = new InputFilter() {
		// Tests the whole inserted chunk: returning "" drops it, null keeps it as typed, so
		// pasting "ab c" is rejected outright, not trimmed to "abc". A deletion passes an empty
		// source, which fails the + and returns "", the same text the deletion inserts anyway.
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern cPattern = Pattern.compile("^[a-zA-Z0-9-_]+$");
			if (!cPattern.matcher(source).matches()) {
				return "";
			} else
				return null;
		}
	};

	protected InputFilter alphanumFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			Pattern cPattern = Pattern.compile("^[a-zA-Z0-9]+$");
			if (!cPattern.matcher(source).matches()) {
				return "";
			} else
				return null;
		}
	};

	@Override
	public void onBackPressed() {
		// On the upload page the login fields are gone; login() saved them already
		if (autoLoginCheck.isChecked() && findViewById(R.id.ssidEdtxt) != null) {
			saveLoginId();
			saveLoginPassword();
		} else {
			// With the box unchecked the stored password is dropped, so the box starts unchecked
			// on the next launch; the id file is left in place.
			if (!autoLoginCheck.isChecked()) {
				File file = new File(MainActivity.versionDir
						+ "/login_pwd.txt");
				if (file.exists()) {
					file.delete();
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id; one handler serves both layouts because only views in the current
	 * layout can be clicked.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// Looked up here, just before the task starts, because LoginTask reads these fields in
			// onWorkFinished.
			idInput = (EditText) findViewById(R.id.ssidEdtxt);
			passwordInput = (EditText) findViewById(R.id.passtxt1);
			new LoginTask().execute();
			break;
		case R.id.weblink:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse("http://www.roadboard.example/")); 
			startActivity(intent);
			break;
		case R.id.settingBtn:
			// showContextMenu opens the same settings menu a long press would.
			registerForContextMenu(settingButton);
			v.showContextMenu();
			break;
		case R.id.auto_check:
			CheckBox cb = (CheckBox) v;
			boolean checked = cb.isChecked(); // 체크 되었는가~??
			break;
		case R.id.file_upload:
			// Looked up from the upload layout; UploadTask reads these same fields on its worker
			// thread.
			titleInput = (EditText) findViewById(R.id.file_title);
			locationInput = (EditText) findViewById(R.id.file_location);
			textInput = (EditText) findViewById(R.id.file_text);
			
			// 제목, 경로, 본문 필수 입력 검사
			if(titleInput.getText().length() ==0) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.title_hint)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int sumthin) {
							}
						}).show();
				
				return;
			}
			
			if(locationInput.getText().length() == 0) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.location_hint)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int sumthin) {
							}
						}).show();
				
				return;
			}
			
			if(textInput.getText().length() ==0) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.text_hint)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg,
									int sumthin) {
							}
						}).show();
				
				return;
			}
			
			// Reached only when title, location and text are all non-empty; the checks above
			// report only the first empty field.
			new UploadTask().execute();
			break;
		}
	}

	// 로그인 할때 필요한 지우는 코드
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.menu_string);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chadori_settings, menu);
		// The first inflated item can be used only while the auto-login box is checked.
		if (!autoLoginCheck.isChecked()) {
			menu.getItem(0).setEnabled(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.auto_login_check:
			new AlertDialog.Builder(this)
					.setMessage(R.string.auto_login_popup)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
									// Confirming unchecks the box and deletes both the password
									// and the id file, so the next launch shows an unchecked box
									// and no AutoLoginTask runs.
									autoLoginCheck.setChecked(false);
									
									File file = new File(MainActivity.versionDir+ "/login_pwd.txt");
									if (file.exists())
										file.delete();
									File file1 = new File(MainActivity.versionDir+ "/login_id.txt");
									if (file1.exists())
										file1.delete();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {

								}
							}).show();
			break;
		}
		// The superclass result is returned even after the item has been handled here.
		return super.onContextItemSelected(item);
	}

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows network calls on the main thread, which login, loginNoSave and fetchRealMenu make
		// when called from onPostExecute.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("filename", "filename======================"
				+ DownloadPlayer.uploadFileName);
		setContentView(R.layout.loginpage);
		// Needs the login layout set just above; it decides the checkbox state that the check
		// below reads.
		initLoginViews();

		context = this;

		if (autoLoginCheck.isChecked()) {
			new AutoLoginTask().execute();
		}
	}

	// 특정 항목의 selection 설정
	@Override // android.widget.AdapterView.OnItemSelectedListener
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Also runs for sub-spinner picks until the listener below replaces it, and always reads
		// the board spinner's selection. Each board pick rebuilds the sub adapter from that type's
		// titles and installs a listener that maps a sub position to its GUBUN through
		// getBoardGubun; any other board name leaves the sub spinner unchanged.
		if (boardSpinner.getSelectedItem().equals("레알신고")) {
			ArrayList<String> boardList = getBoardTitles(0);

			subBoardAdapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
					R.layout.spinner_text,
					boardList.toArray(new String[boardList.size()]));
			subBoardAdapter
					.setDropDownViewResource(R.layout.spinner_text_dropdown);
			subBoardSpinner.setAdapter(subBoardAdapter);
			subBoardSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override // android.widget.AdapterView.OnItemSelectedListener
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Position p picks the p-th type-0 item, the same item whose title
							// sits at position p in the adapter.
							selectedSubCategory = getBoardGubun(0, position);
						}

						@Override // android.widget.AdapterView.OnItemSelectedListener
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});
		} else if (boardSpinner.getSelectedItem().equals("레알추천")) {
			ArrayList<String> boardList = getBoardTitles(1);

			subBoardAdapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
					R.layout.spinner_text,
					boardList.toArray(new String[boardList.size()]));
			subBoardAdapter
					.setDropDownViewResource(R.layout.spinner_text_dropdown);
			subBoardSpinner.setAdapter(subBoardAdapter);
			subBoardSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override // android.widget.AdapterView.OnItemSelectedListener
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Same mapping as above for type-1 items.
							selectedSubCategory = getBoardGubun(1, position);
						}

						@Override // android.widget.AdapterView.OnItemSelectedListener
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	// 게시판과 해당 세부 항목에 대한 간략한 정보 저장하는 클래스
	class BoardItem {
		/**
		 * 0 for the first board name, 1 for the second, and 0 for any other name.
		 */
		int type;
		String boardName;
		int rank;
		String title;
		/**
		 * The GUBUN value, sent as the upload's category.
		 */
		String category;

		/**
		 * Defaults keep fields non-null, so an item added without a TITLE shows an empty title.
		 */
		public BoardItem() {
			type = 0;
			boardName = "";
			rank = 0;
			title = "";
			category = "";
		}
	}
}

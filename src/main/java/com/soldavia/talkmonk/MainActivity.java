/*
 * Runs a talking-monkey screen that tells random jokes through the platform text-to-speech engine
 * and animates the monkey image while it speaks. Startup asks the engine to check its voice data,
 * onActivityResult then creates the engine, and onInit picks a language and speaks a random
 * greeting. Each utterance goes through speach, which also schedules the flag that unlocks the
 * buttons two seconds later. The shared flag paraboca is false while speaking, which keeps the
 * buttons locked and the mouth loop running; the utterance listener sets it back to true and plays
 * the laugh animation when speech ends or fails.
 */
package com.soldavia.talkmonk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener, Runnable {

	/**
	 * Log tag used by onInit and the utterance listener.
	 */
	protected static final String TAG = MainActivity.class.getSimpleName();

	// TTS
	private TextToSpeech textToSpeech;

	/**
	 * Shows the last spoken joke; share and copy read their text from here rather than from
	 * ttsglobal.
	 */
	private TextView txtText;

	public ImageButton btnSwitch;
	public ImageButton btnSwitch2;
	public ImageButton btnSwitch3;
	public ImageButton btnSwitch4;

	public ImageView imagenMono;
	private boolean hasFlash;

	Camera.Parameters params;

	boolean vozterminada = true;
	/**
	 * Set to true only by the timer in speach and never reset, so after the first utterance only
	 * paraboca gates the buttons.
	 */
	boolean ttsiniciado = false;
	/**
	 * True while the monkey is silent; all four buttons act only when this and ttsiniciado are
	 * both true, otherwise they shake the image.
	 */
	boolean paraboca = true;

	public Animation animMono;

	/**
	 * Last joke told, replayed by the repeat button; before any joke it holds this notice, so
	 * repeat speaks the notice itself.
	 */
	public String ttsglobal = "No hay chistes para repetir";

	/**
	 * Replaced by a new instance in each animacion1 or animacion2 call, so only the latest one is
	 * attached to the image.
	 */
	public AnimationDrawable animation = new AnimationDrawable();

	Random r = new Random();

	// Chistes que cuenta el botón Play.
	String[] list = {
			"Un mono pide en la biblioteca un libro de plátanos. Solo quedan de peras, así que se va por las ramas.",
			"¿Cómo se despide un mono de su jefe? ¡Hasta la banana siempre!",
			"Mi tío es tan lento que cuando juega al escondite lo encuentran las arañas.",
			"¿Por qué el mono no usa ordenador? Porque siempre se le escapa el ratón.",
			"Le dije al médico que me veía doble, y me contestó: siéntense los dos, por favor."
	};



	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);


		// Request code 291 must match the check in onActivityResult, which creates the engine only
		// when voice data passes.
		Intent checkTTSIntent = new Intent();
		checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkTTSIntent, 291);

		final AudioManager audioManager = (AudioManager) this.getSystemService(MainActivity.AUDIO_SERVICE);
		// The bar's range is the music stream's own volume index range, so progress maps
		// one-to-one to a volume step, e.g. max 15 gives steps 0 to 15.
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		SeekBar volControl = findViewById(R.id.volbar);
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);
		volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Flags 0 change the volume without showing the system volume panel.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});


		txtText = findViewById(R.id.txtText);
		btnSwitch = findViewById(R.id.btnSwitch);
		btnSwitch2 = findViewById(R.id.btnSwitch2);
		btnSwitch3 = findViewById(R.id.btnSwitch3);
		btnSwitch4 = findViewById(R.id.btnSwitch4);
		imagenMono = findViewById(R.id.imagenMono);


		hasFlash = true;


		// Plays the rotate-and-scale entrance on the monkey image at startup.
		animacioninicial();


		// Cuando pulsamos el botón Play.
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(ttsiniciado && paraboca){
					cuentaChiste();
				} else{
					animaciontiembla(); //Caso de que pulse y tal.
				}
			}
		});

		// Cuando pulsamos el botón de repetir.
		btnSwitch2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(ttsiniciado && paraboca){
					// Speaks ttsglobal again instead of picking a new joke.
					repiteChiste();
				} else{
					animaciontiembla(); //Caso de que pulse y tal.
				}				
			}
		});





		// Cuando pulsamos el botón de compartir.
		btnSwitch3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if(ttsiniciado && paraboca){
					animacion2();

					// Sends the displayed text through a share chooser and also copies it to the
					// clipboard, without a toast, unlike the copy button.
					String textocompartir = txtText.getText().toString();

					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);

					sendIntent.putExtra(Intent.EXTRA_TEXT, textocompartir);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, "Compartir el chiste..."));

					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = ClipData.newPlainText("label",textocompartir);
					clipboard.setPrimaryClip(clip);

				} else{
					animaciontiembla(); //Caso de que pulse y tal.
				}
			}

		});

		btnSwitch4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				if(ttsiniciado && paraboca){
					animacion2();

					String textocompartir = txtText.getText().toString();

					// Gets a handle to the clipboard service.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
					// Creates a new text clip to put on the clipboard
					ClipData clip = ClipData.newPlainText("label",textocompartir);
					// Set the clipboard's primary clip.
					clipboard.setPrimaryClip(clip);

					Toast.makeText(MainActivity.this, "¡Chiste Copiado al Portapapeles!", Toast.LENGTH_SHORT).show();

				} else{
					animaciontiembla(); //Caso de que pulse y tal.
				}
			}

		});

		// A los dos segundos carga la imagen sobre el imageview final.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@SuppressLint("NewApi")
			@Override
			public void run() {
				imagenMono = findViewById(R.id.imagenMono); 
				imagenMono.setBackgroundResource(R.drawable.mono1); 
			}
		}, 2000);

	}

	// SI ATX ES INFERIOR A 16 USAR setBackgroundDrawable

	@SuppressLint("NewApi")
	private void animacion1(){

		// paraboca true means speech has just ended: play the laugh frame for 1200 ms, then rest
		// on the neutral frame, once.
		if(paraboca){
			animation = new AnimationDrawable();
			animation.addFrame(getResources().getDrawable(R.drawable.mono1_risa), 1200); 
			animation.addFrame(getResources().getDrawable( R.drawable.mono1 ), 100); 

			animation.setOneShot(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				imagenMono.setBackground(animation); 
			}else{
				imagenMono.setBackgroundDrawable(animation); 
			}
			animation.start();
		} else{
			// Usamos la transición bounce_light
			animMono = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_light);
			imagenMono.startAnimation(animMono);

			animation = new AnimationDrawable();
			animation.addFrame(getResources().getDrawable(R.drawable.mono1_habla_grande), 100); 
			animation.addFrame(getResources().getDrawable( R.drawable.mono1_habla_peque ), 100); 
			animation.addFrame(getResources().getDrawable( R.drawable.mono1_habla_mas_peque ), 100); 
			animation.addFrame(getResources().getDrawable( R.drawable.mono1_habla_grande_estrecha ), 100); 

			animation.setOneShot(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				imagenMono.setBackground(animation); 
			}else{
				imagenMono.setBackgroundDrawable(animation); 
			}
			animation.start();
		}
	}
	// SI ATX ES INFERIOR A 16 USAR setBackgroundDrawable
	@SuppressLint("NewApi")
	private void animacion2(){
		// Looks left, right, laughs and rests: 100 + 100 + 1200 + 100 = 1500 ms, played once.
		animation = new AnimationDrawable();
		animation.addFrame(getResources().getDrawable( R.drawable.mono1_left ), 100); 
		animation.addFrame(getResources().getDrawable( R.drawable.mono1_right ), 100); 
		animation.addFrame(getResources().getDrawable(R.drawable.mono1_risa), 1200); 
		animation.addFrame(getResources().getDrawable( R.drawable.mono1 ), 100); 
		animation.setOneShot(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			imagenMono.setBackground(animation); 
		}else{
			imagenMono.setBackgroundDrawable(animation); 
		}
		animation.start();
	}

	private void animacioninicial(){
		animMono = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotayescala);
		imagenMono.startAnimation(animMono);
	}

	/**
	 * Shake shown when a button is pressed while the monkey is busy or the engine is not ready.
	 */
	private void animaciontiembla(){
		animMono = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
		imagenMono.startAnimation(animMono);
	}

	private void cuentaChiste(){
		// nextInt(5) returns 0 to 4, so each of the five jokes is equally likely and repeats are
		// possible.
		String ttsString = list[r.nextInt(list.length)];
		ttsglobal = ttsString;
		speach(ttsString,"you_utterance_id");
		// Marks the monkey as speaking before animacion1 so it picks the looping mouth animation;
		// the listener's onDone or onError clears it.
		paraboca = false;
		animacion1();
		txtText.setText(ttsString);
	}

	private void repiteChiste(){
		speach(ttsglobal,"you_utterance_id");
		paraboca = false;
		animacion1();
		txtText.setText(ttsglobal);
	}


	protected void speach(String ttsString, String Id){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Id);
		// Pitch 2.2 and rate 2 are set before every utterance, so the high, fast voice applies to
		// greetings and jokes alike.
		textToSpeech.setPitch(2.2f);
		// Más velocidad.
		textToSpeech.setSpeechRate(2f);
		// QUEUE_FLUSH drops any utterance still playing; the utterance id in params is what makes
		// the progress listener receive callbacks for this text.
		textToSpeech.speak(ttsString, TextToSpeech.QUEUE_FLUSH,params);
		vozterminada = false;
		// A los dos segundos se marca el TTS como iniciado y se habilitan los botones.
		Timer mTimer = new Timer();
		// The timer runs on its own thread and only sets the flag; it touches no views.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ttsiniciado = true;	 
			}
		}, 2000);

	}

	public void onInit(int status) {
		if (status==TextToSpeech.SUCCESS) {
			// US English is applied only if available, then immediately overridden by the Mexican
			// Spanish locale below, which is the language the engine ends up requesting.
			if (textToSpeech.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE){        
				textToSpeech.setLanguage(Locale.US); 
			}
			Locale locSpanish = new Locale("spa", "MEX");
			textToSpeech.setLanguage(locSpanish);
		} else if (status == TextToSpeech.ERROR) {

			Toast.makeText(this, "Algo falla en tu terminal :(", Toast.LENGTH_SHORT)
			.show();
		}

		// Greetings are separated by '#'; spin picks one of the nine at random.
		String saludo = "hola ¿cómo estas?#hola hola#usa el botón de play para que te cuente un chiste#pulsa el botón de play#hola, me encanta contar chistes#holaaaaaaaaaaaaaaaaaaa#hola humano#saludos#hola, bienvenido";
		String textoaleer = spin(saludo);
		Log.d(TAG, textoaleer);
		// The greeting is spoken even when status is ERROR, after the toast.
		speach(textoaleer,"you_utterance_id");
		paraboca = false;
		animacion1();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 291) {

			// On a failed check the engine is never created and the installer is opened instead,
			// so textToSpeech stays null.
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				textToSpeech = new TextToSpeech(this, this);
				// The listener must be attached here, right after creation, so onDone and onError
				// reach paraboca for the greeting spoken from onInit.
				textToSpeech.setOnUtteranceProgressListener(utteranceProgressListener);

			} else {
				Intent installTTSIntent = new Intent();
				installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installTTSIntent);
			}
		}	
	}

	UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {

		@Override
		public void onStart(String utteranceId) {
			Log.d(TAG, "onStart ( utteranceId :" + utteranceId + " ) ");
		}

		@Override
		public void onError(String utteranceId) {
			Log.d(TAG, "onError ( utteranceId :" + utteranceId + " ) ");
			// The engine calls back on its own thread; views change only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing paraboca first makes animacion1 pick the one-shot laugh and
					// re-enables the buttons.
					paraboca = true;
					animacion1();
				}
			});
		}

		@Override
		public void onDone(String utteranceId) {
			Log.d(TAG, "onDone ( utteranceId :" + utteranceId + " ) ");
			// The engine calls back on its own thread; views change only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					paraboca = true;
					animacion1();
				}
			});
		}
	};

	/**
	 * Splits on '#' and returns one piece at random, e.g. "a#b#c" gives three items and nextInt(3)
	 * picks index 0 to 2; a string with no '#' returns itself.
	 */
	public static String spin(String s) {
		Random r = new Random();
		String[] items = s.split("#");
		return items[r.nextInt(items.length)];
	}






	@Override
	public void run() {


	}

	@Override
	protected void onDestroy() {
		// Null when the voice-data check failed, since the engine is created only in
		// onActivityResult; shutdown releases the engine's resources.
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}

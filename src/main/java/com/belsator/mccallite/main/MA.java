package com.belsator.mccallite.main;

import android.app.Application;

import com.belsator.mccal.cp.EditorInnerInfo;
import com.belsator.mccal.cp.HistoryManager;
import com.belsator.mccal.cp.IOManager;
import com.belsator.mccal.cp.MainLoopHandler;
import com.belsator.mccal.csv.CSVWriter;
import com.belsator.mccal.ep.Evaluator;
import com.belsator.mccal.ep.Define;
import com.belsator.mccal.ep.EvalException;
import com.belsator.mccal.fv.FunctionViewerEnvironment;

import java.io.IOException;

/**
 * The application: holds the evaluator, the history, the IO manager with its evaluation thread,
 * the calculation-log writer and the function viewer's selection, shared by every activity.
 */
public class MA extends Application {
	public static final String TAG = "MA";

	/** Lock for the data files that the viewers and the backup agent read and write. */
	public static final Object sDataLock = new Object();

	public EditorInnerInfo _editorInfo = null;
	public MainLoopHandler _mainLoopHandler;

	private Evaluator _evalEnv;
	private HistoryManager _historyManager;
	private IOManager _ioManager;
	/**
	 * Volatile so a status written on one thread is seen on another without locking.
	 */
	private volatile int _threadStatus = 0;
	private CSVWriter _writer = null;
	private String _logFileName = null;
	private FunctionViewerEnvironment _functionViewerEnv;

	@Override
	public void onCreate() {
		super.onCreate();
		Define.loadFromPref(this);
		EvalException.sLoadErrorString(this);
		_mainLoopHandler = new MainLoopHandler();
		_evalEnv = new Evaluator();
		_evalEnv.getVariableTable().importVarTableFromDefaultXML(this);
		_historyManager = new HistoryManager();
		_historyManager.importFromDefaultXML(this);
		_functionViewerEnv = new FunctionViewerEnvironment();
		// The IOManager starts the evaluation thread at once, so the environment and history
		// must exist before it.
		_ioManager = new IOManager(this);
		// The IOManager exists only from here on, so getIOManager returns null until onCreate
		// reaches this point.
		_evalEnv.setIOManager(_ioManager);
	}

	public Evaluator getDefaultEvalEnv() {
		return _evalEnv;
	}

	public HistoryManager getDefaultHistoryManager() {
		return _historyManager;
	}

	public IOManager getIOManager() {
		return _ioManager;
	}

	public int getThreadStatus() {
		return _threadStatus;
	}

	public void setThreadStatus(int status) {
		_threadStatus = status;
	}

	/**
	 * Runs on the evaluation thread when the activity pauses, so it touches no view.
	 */
	public void doOnPauseSaveState() {
		_evalEnv.getVariableTable().saveVarTableToXMLFile(this);
		_historyManager.saveToDefaultXMLFile(this);
	}

	public boolean isCSVWriterOpened() {
		return _writer != null;
	}

	public CSVWriter getCurrentWriter() {
		return _writer;
	}

	public void openWriter(String fileName, boolean utf16Flag, boolean tabFlag) {
		// At most one writer is open; the previous one is closed even when opening the new one
		// fails.
		closeCurrentWriter();
		try {
			_writer = new CSVWriter(fileName, utf16Flag, tabFlag);
			_logFileName = fileName;
		} catch (IOException e) {
			// On failure the log name keeps the last file that opened.
			_writer = null;
		}
	}

	/** The file name stays after closing, so the last log can be sent again. */
	public String getLogFileName() {
		return _logFileName;
	}

	public void closeCurrentWriter() {
		if (_writer != null) {
			// Cleared after closing, so isCSVWriterOpened turns false.
			_writer.close();
			_writer = null;
		}
	}

	public FunctionViewerEnvironment getDefaultFunctionViewerEnvironment() {
		return _functionViewerEnv;
	}

	public void setFunctionViewerEnvironment(int mode, int pkgIdx, int funcIdx) {
		_functionViewerEnv.setStatus(mode, pkgIdx, funcIdx);
	}
}

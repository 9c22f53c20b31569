/*
 * Log sink that writes to a PrintWriter, either supplied by the caller or backed by an in-memory
 * buffer, and flushes after every write under the instance lock. A buffered writer passes its
 * collected text to another LogWriter through flush. NullWriter discards everything.
 */
import java.io.PrintWriter;
import java.io.StringWriter;

//====================================================================================================
//	Log Writer
//====================================================================================================
public class LogWriter {

	PrintWriter	pwr;
	StringWriter swr;

	LogWriter( PrintWriter p ) { pwr = p; }

	/**
	 * Buffered mode; only here is swr set, so flush(wr) copies nothing for writers built with the
	 * other constructor.
	 */
	LogWriter() { pwr = new PrintWriter( swr = new StringWriter(), true ); }

	void println( CharSequence s ) {
		synchronized( this ) {
			pwr.println( s );
			pwr.flush();
		}
	}

	void println() {
		synchronized( this ) {
			pwr.println();
			pwr.flush();
		}
	}

	void print( String s ) {
		synchronized( this ) {
			pwr.print( s );
			pwr.flush();
		}
	}

	void println( Exception ex ) {
		synchronized( this ) {
			pwr.println( ex );
			pwr.flush();
		}
	}

	void flush( LogWriter wr ) {
		synchronized( this ) {
			if( swr != null ) {
				wr.print( swr.getBuffer().toString() );
				// A new buffer replaces the old one, so each transfer carries only text written
				// since the previous one.
				pwr = new PrintWriter( swr = new StringWriter(), true );
			}
		}
	}

	static class NullWriter extends LogWriter {

		@Override
		void println( CharSequence s ) { }

		@Override
		void println() { }

		@Override
		void print( String s ) { }

		@Override
		void println( Exception ex ) { }

		@Override
		void flush( LogWriter wr ) { }

	}
	/**
	 * Shared instance for callers that need a LogWriter but want no output.
	 */
	static LogWriter    nullWriter  = new NullWriter();
}

package eu.quavobex.indi;

public class Logger {
	private static String[] traceClasses = null;
	
	/**
	 * check if specified classes should be traced
	 * 
	 * @return true if trace classes are set
	 */
	static public boolean isTraceClasses() {
		return traceClasses != null;
	}
	/**
	 * set classes being traced
	 * 
	 * @param traceClasses simple class name prefixes to trace
	 */
	static public void setTraceClasses(String[] traceClasses) {
		Logger.traceClasses = traceClasses;
	}
	/**
	 * common tracing routine, called for assertions only
	 * 
	 * @param format format string
	 * @param args format arguments
	 * @return always true
	 */
	public static boolean trace(String format, Object...args) {
		if(traceClasses != null) {
			// Index 2 skips getStackTrace and trace itself, which gives the caller. Wrapping this
			// call in another method would report the wrong class and method.
			StackTraceElement trace = Thread.currentThread().getStackTrace()[2];
			String clazz = trace.getClassName();
			String simple = clazz.substring(clazz.lastIndexOf(".")+1);
			for(String traceClass : traceClasses) {
				// Matching is done by prefix on the simple class name, for example "Cl" traces
				// Client.
				if(simple.startsWith(traceClass)) {
					System.err.print(CommonConstants.DATE_FORMAT.format(System.currentTimeMillis())+" "+simple+"."+trace.getMethodName()+"["+trace.getLineNumber()+"] ");
					System.err.printf(format,args);
					System.err.println();
					return true;
				}
			}
		}
		return true;
	}
}

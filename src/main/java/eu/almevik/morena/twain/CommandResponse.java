package eu.almevik.morena.twain;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines the surrogate returns for one command. Any line starting with "ERR" marks the
 * whole response as failed, even if other lines came first.
 */
public class CommandResponse implements TwainConstants, WIAConstants  {
	
	private List<String> lines ;
	private boolean respEmpty;
	private boolean ok = true;
	private boolean diconnected = false;
	
	List<ErrorMessage> msgs ;


	public CommandResponse(boolean respEmpty) {
		super();
		this.respEmpty = respEmpty;
		lines = new ArrayList<>();
		msgs = new ArrayList<>();
	}

	/**
	 * Add a line to response.
	 * In case the line starts with "ERR" the error message is put in msgs.
	 * 
	 * @param line one of the lines of response strings.
	 * @throws MorenaException if the error code of the line is 1
	 */
	public void add(String line) throws MorenaException {
		lines.add(line);
		if(line.startsWith("ERR")) {
			ok = false;
			ErrorMessage err = new ErrorMessage(line);
			msgs.add(err);
			// Code 1 is what the output reader queues when the surrogate process closes. That case
			// aborts the command at once instead of being collected.
			if(err.errorCode == 1) {
				throw new MorenaException(err.errorCode, err.errorMessage);
			}
		}
	}	
	
	/**
	 * Marks the response failed, when the command could not be sent or its answer was cut off.
	 */
	void fail() {
		ok = false;
	}

	public boolean isOK() throws Exception {
		// With respEmpty an empty, error-free response counts as OK. Otherwise at least one line
		// must have arrived.
		return ok && (respEmpty || !lines.isEmpty());
	}

	public int getIntValue() throws Exception {
		if(lines.size()>0) {
			return Integer.parseInt(lines.get(0));
		}
		throw new Exception("Empty response");
	}
	
	public SupportedPropertyValues getPropertyValue(int prop) throws Exception {
		if(lines.size()>0) {
			int type = 0;
			int[] values = new int[4];
			String rawRec = lines.get(0);
			// The first character of the first line selects the format. 'R' needs four numbers
			// after the tag, and fewer throw. Any other tag leaves type 0 and four zero values.
			char typ = rawRec.charAt(0);
			String [] rec = rawRec.split(";");
			switch(typ) {
			case 'L':
				values = new int[rec.length];
				values[0] = rec.length - 1;
				values[1] = Integer.parseInt(rec[1]);
				for(int i=2; i<rec.length; i++) {
					values[i] = Integer.parseInt(rec[i]);
				}
				type = WIA_PROP_LIST | WIA_PROP_READ | WIA_PROP_WRITE;
				break;
			case 'R':
				values = new int[4];
				for(int i=1; i<5; i++) {
					values[i-1] = Integer.parseInt(rec[i]);
				}
				type = WIA_PROP_RANGE | WIA_PROP_READ | WIA_PROP_WRITE;
				break;
			}
			
			return new SupportedPropertyValues(prop,  TwainScanner.CAPS_DESC.get(prop), false, 0, type, values);
		}
		throw new Exception("Empty response");
	}

	
	/**
	 * Parses the stored lines again rather than returning msgs.
	 */
	public List<ErrorMessage> getErrorMessages(){
		List<ErrorMessage> errors = new ArrayList<>();
		for(String line : lines) {
			if(line.startsWith("ERR")) {
				errors.add(new ErrorMessage(line));
			}
		}
		return errors;
	}
	
	
	/**
	 * Each line is split on ';' into its fields, tag included.
	 */
	public List<String []> getLines(){
		List<String[]> ans = new ArrayList<>();
		for(String l : lines) {
			ans.add(l.split(";"));
		}
		return ans;
	}

}

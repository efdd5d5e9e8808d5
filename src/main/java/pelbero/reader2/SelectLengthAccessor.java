/*
 * Reads the SELECT_LENGTH parameter as an Integer and limits it to a range, then writes it from a
 * String. Every failure is rethrown as a BusyException.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class SelectLengthAccessor implements ValueAccessor {

	final RegionTable table;

	SelectLengthAccessor(RegionTable table) {
		this.table = table;
	}

	public Object get(Object value) throws BusyException {
		Object retval = value;
		try {
			ReaderProtocol.Response response = table.reader
					.readParam(ReaderProtocol.ParamId.SELECT_LENGTH);
			// If the status is not 0, the range check is skipped and the caller's argument is
			// returned.
			if (response.getStatus() == 0) {
				Integer result = (Integer) response.getValue();
				// Values from 0 to 1024 inclusive are kept, and anything outside that range
				// becomes 0. For example, 1024 is returned as is, while 1025 or -3 becomes 0.
				if (result > 1024 || result < 0)
					retval = Integer.valueOf(0);
				else
					retval = result;
			}
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		return retval;
	}

	public Object set(Object value) throws BusyException {
		try {
			table.reader.writeParam(ReaderProtocol.ParamId.SELECT_LENGTH,
					(String) value);
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		return value;
	}

}

/*
 * Reads the SELECT_FILTER_DATA parameter as a String and writes it as a String. Any exception from
 * the reader call or a cast becomes a BusyException that carries only its message.
 */
package pelbero.reader2;

import pelbero.reader2.ParamTable.ValueAccessor;

class SelectFilterDataAccessor implements ValueAccessor {

	final RegionTable table;

	SelectFilterDataAccessor(RegionTable table) {
		this.table = table;
	}

	public Object get(Object value) throws BusyException {

		Object retval = value;
		try {
			ReaderProtocol.Response response = table.reader
					.readParam(ReaderProtocol.ParamId.SELECT_FILTER_DATA);
			// The response value is used only on status 0; otherwise get returns the argument it
			// was given.
			if (response.getStatus() == 0) {
				retval = (String) response.getValue();
			}
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		return retval;
	}

	public Object set(Object value) throws BusyException {
		try {
			// set returns the caller's value rather than a read-back.
			table.reader.writeParam(
					ReaderProtocol.ParamId.SELECT_FILTER_DATA,
					(String) value);
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		return value;
	}
}

/*
 * Converts antenna power settings between the reader's flat short arrays and PowerEntry objects.
 * get reads the raw array, then either takes the full list from the table's PORT_POWER_LIST path
 * or builds one entry. set splits a flat array of triples into three parallel arrays for
 * setAntennaPower. Every failure is rethrown as a BusyException.
 */
package pelbero.reader2;

import pelbero.reader.PowerEntry;
import pelbero.reader.ReaderPaths;
import pelbero.reader2.ParamTable.ValueAccessor;

class TripleArrayAccessor implements ValueAccessor {

	final RegionTable table;

	TripleArrayAccessor(RegionTable table) {
		this.table = table;
	}

	public Object get(Object value) throws BusyException {
		PowerEntry[] retval;
		try {
			short[] p = table.reader.getAntennaPower();
			// A first element of 90 switches to the full per-port list from the table; otherwise
			// elements 1 to 3 form a single entry: port, read power, write power.
			if (p[0] == 90)
			{
				retval = (PowerEntry[]) table
						.readPath(ReaderPaths.PORT_POWER_LIST);
			} else {
				PowerEntry[] p1 = new PowerEntry[1];
				p1[0] = new PowerEntry(p[1], p[2], p[3]);
				retval = p1;
			}
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		return retval;
	}

	public Object set(Object value) throws BusyException {
		try {
			short[] pa = (short[]) value;
			short[] ports;
			short[] rpwr;
			short[] wpwr;
			boolean send_default = false;
			// A null value sends one triple of zeros for port, read power and write power, with
			// send_default true.
			if (pa == null) {
				ports = new short[1];
				rpwr = new short[1];
				wpwr = new short[1];
				ports[0] = 0;
				rpwr[0] = 0;
				wpwr[0] = 0;
				send_default = true;
			} else {
				// Values come in triples of port, read power and write power, so {1,30,28,2,25,25}
				// gives ports {1,2}, rpwr {30,25} and wpwr {28,25}. A length of 4 is rejected,
				// while an empty array passes with no entries.
				if (pa.length % 3 != 0) {
					throw new BusyException("parmeters length error");
				} else {
					ports = new short[pa.length / 3];
					rpwr = new short[pa.length / 3];
					wpwr = new short[pa.length / 3];
					for (int i = 0, j = 0; i < pa.length / 3; i++) {
						ports[i] = pa[j++];
						rpwr[i] = pa[j++];
						wpwr[i] = pa[j++];
					}
				}
			}
			table.reader
					.setAntennaPower(ports, rpwr, wpwr, send_default);
		} catch (Exception e) {
			throw new BusyException(e.getMessage());
		}
		// set returns the caller's flat array, not the three split arrays.
		return value;
	}

}

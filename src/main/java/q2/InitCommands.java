package q2;

/**
 * The printer's response parsers (util.InitCommands), with the Bluetooth port's reply extraction.
 */
public final class InitCommands extends util.InitCommands {

	// The bytes between the echoed request and the terminator; null until both have arrived.
	public static byte[] extractResponse(byte[] data, byte[] request, byte[] terminator) {
		for (int start = 0; start + request.length <= data.length; start++) {
			if (!startsAt(data, start, request)) {
				continue;
			}
			int from = start + request.length;
			for (int end = from; end + terminator.length <= data.length; end++) {
				if (startsAt(data, end, terminator)) {
					byte[] response = new byte[end - from];
					System.arraycopy(data, from, response, 0, response.length);
					return response;
				}
			}
			return null;
		}
		return null;
	}

	private static boolean startsAt(byte[] data, int index, byte[] part) {
		for (int i = 0; i < part.length; i++) {
			if (data[index + i] != part[i]) {
				return false;
			}
		}
		return true;
	}
}

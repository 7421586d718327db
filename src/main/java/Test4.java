/**
 * Writes ten alternating bits to BitWriter and prints 2: one full byte plus one partial byte.
 */
public class Test4 {

	public static void main(String[] args) {
		BitWriter writer = new BitWriter();
		for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                writer.write1();
            } else {
                writer.write0();
            }
        }
		Byte bytes[] = writer.toBytes();
		System.out.println(bytes.length);
	}

}

package testing.harness;

/**
 * Test harness of the prototyping runs. Creating it has no effect.
 */
public final class TestHarness {

	public TestHarness() {

	}

}

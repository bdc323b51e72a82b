/*
 * Holds five char version fields and prints four of them as major.minor.build.revision, leaving
 * prefix out.
 */
package app.firmware;

class FirmwareVersion2 {
    public char prefix;
    public char major;
    public char minor;
    public char build;
    public char revision;

    public FirmwareVersion2() {
    }

    public FirmwareVersion2(char revision) {
        this();
        this.revision = revision;
    }

    // print in non prefix format
    public String describe() {
		return toString();
	}

    @Override
    public String toString() {
        // Each field is added with append(char), which adds the character itself, so a field
        // holding 1 prints as U+0001, not the digit 1.
        StringBuilder builder  = new StringBuilder()
                .append(this.major)
                .append(".")
                .append(this.minor)
                .append(".")
                .append(this.build)
                .append(".")
                .append(this.revision);

            return builder.toString();
    }
}

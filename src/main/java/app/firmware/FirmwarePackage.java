/*
 * Reads a package text file, routes each non-blank line into one of four section lists chosen by
 * the most recent "; file:" header, and then builds FirmwareTransfer objects for one firmware
 * only. The guardA flag picks firmware A or firmware B. For either choice the plain section
 * becomes the package's firmwareA and the encrypted section becomes its firmwareB, so the getter
 * names refer to the image form, not to the firmware letter. A section with no lines leaves its
 * transfer null. Null is returned only for a null or unreadable file.
 */
package app.firmware;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.FileUtils;
import app.log.PrefixLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that manages the firmware packages.
 * <p>
 *     The package file includes sections for two firmware images,
 *     firmware a and firmware b, each in plain and encrypted form.
 *     A package object holds the plain and the encrypted image
 *     of one of them.
 */
public class FirmwarePackage {
    @NonNull
    private static final String FIRMWARE_PACKAGE_TAG = "WBFirmwarePackage";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("WBFirmwarePackage");

    /**
     * Parser state that names which list receives data lines; NONE holds until the first
     * recognised header, and lines seen in that state are dropped.
     */
    public enum FirmwareSection
    {
        WF_PACKAGE_FIRMWARE_NONE,
        WF_PACKAGE_FIRMWARE_A,
        WF_PACKAGE_FIRMWARE_B,
        WF_PACKAGE_FIRMWARE_A_ENCRYPTED,
        WF_PACKAGE_FIRMWARE_B_ENCRYPTED
    }

    // the plain image of the selected firmware
    private final FirmwareTransfer firmwareA;
    // the encrypted image of the selected firmware
    private final FirmwareTransfer firmwareB;

    /**
     * Only fromFile builds packages, and either argument may be null when the matching section was
     * empty.
     */
    private FirmwarePackage(FirmwareTransfer firmwareA, FirmwareTransfer firmwareB) {
        this.firmwareA = firmwareA;
        this.firmwareB = firmwareB;
    }

    /**
     * Returns a package even when no header matched, in which case both transfers are null.
     */
    @Nullable public static FirmwarePackage fromFile(@Nullable File file, boolean guardA) {
        LOG.debug("fromFile", file);

        if (file == null) { LOG.error("fromFile file is null"); return null; }

        List<String> strings = new ArrayList<>();
        FileUtils.FileResult result = FileUtils.readLines(file, strings);
        if(result != FileUtils.FileResult.SUCCESS) {
            LOG.error("fromFile reading file FAILED", file, result);
            return null;
        }

        FirmwareSection section = FirmwareSection.WF_PACKAGE_FIRMWARE_NONE;

        List<String> firmwareA = new ArrayList<>();
        List<String> firmwareB = new ArrayList<>();
        List<String> firmwareA_Encrypted = new ArrayList<>();
        List<String> firmwareB_Encrypted = new ArrayList<>();

        String line;

        for(String str : strings)  {
            line = str;
            int length = line.length();
            // Blank lines are skipped here, so they never reach a section list.
            if (length > 0)  {
                // Header lines only switch the section and are never stored themselves.
                if (line.startsWith("; file:") )  {
                    String token = parseFileToken(line);
                    // Tokens are compared ignoring case, and each encrypted section accepts both
                    // spellings listed below.
                    if (token.equalsIgnoreCase("firmwareA")) {
                        section = FirmwareSection.WF_PACKAGE_FIRMWARE_A;
                    } else if (token.equalsIgnoreCase("firmwareB")) {
                        section = FirmwareSection.WF_PACKAGE_FIRMWARE_B;
                    } else if (token.equalsIgnoreCase("firmwareA_Encrypted")
                            || token.equalsIgnoreCase("firmwareA_Encyrpted")) {
                        section = FirmwareSection.WF_PACKAGE_FIRMWARE_A_ENCRYPTED;
                    } else if (token.equalsIgnoreCase("firmwareB_Encrypted")
                            || token.equalsIgnoreCase("firmwareB_Encyrpted")) {
                        section = FirmwareSection.WF_PACKAGE_FIRMWARE_B_ENCRYPTED;
                    } else {
                        // The section is left unchanged, so lines after an unknown header keep
                        // going to the previous section; for example, "; file: firmwareC" after a
                        // firmwareA header still feeds the firmwareA list.
                        LOG.error("fromFile unexpected file token", token);
                    }

                } else {
                    switch (section) {
                        case WF_PACKAGE_FIRMWARE_A:
                            firmwareA.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B:
                            firmwareB.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_A_ENCRYPTED:
                            firmwareA_Encrypted.add(line);
                            break;
                        case WF_PACKAGE_FIRMWARE_B_ENCRYPTED:
                            firmwareB_Encrypted.add(line);
                            break;
                        default:
                            // ignore lines before the first "; file:" token
                            break;
                    }
                }
            }
        }

        FirmwareTransfer firmwareA_Final = null;
        FirmwareTransfer firmwareB_Final = null;


        // Both branches fill the same two slots: plain goes to firmwareA_Final and encrypted goes
        // to firmwareB_Final.
        if(guardA) {
            LOG.info("fromFile creating package for firmware A");
            // An empty section leaves the slot null rather than holding an empty transfer.
            if(firmwareA.size() > 0) {
                LOG.info("fromFile firmwareA (plain) supported");
                firmwareA_Final = new FirmwareTransfer();
                firmwareA_Final.parseLines(firmwareA);
            } else{
                LOG.error("fromFile firmwareA (plain) not supported");
            }

            if(firmwareA_Encrypted.size() > 0) {

                LOG.info("fromFile firmwareA (encrypted) supported");
                firmwareB_Final = new FirmwareTransfer();
                firmwareB_Final.parseLines(firmwareA_Encrypted);
            }else{
                LOG.error("fromFile firmwareA (encrypted) not supported");
            }
        } else {
            LOG.info("fromFile creating package for firmware B");
            if(firmwareB.size() > 0) {
                LOG.info("fromFile firmwareB (plain) supported");
                firmwareA_Final = new FirmwareTransfer();
                firmwareA_Final.parseLines(firmwareB);
            } else{
                LOG.error("fromFile firmwareB (plain) not supported");
            }

            if(firmwareB_Encrypted.size() > 0) {

                LOG.info("fromFile firmwareB (encrypted) supported");
                firmwareB_Final = new FirmwareTransfer();
                firmwareB_Final.parseLines(firmwareB_Encrypted);
            } else{
                LOG.error("fromFile firmwareB (encrypted) not supported");
            }
        }

        FirmwarePackage firmwarePackage = new FirmwarePackage(firmwareA_Final, firmwareB_Final);
        return firmwarePackage;
    }

    /**
     * Splits on every ':' and accepts exactly two parts. For example, "; file: firmwareB" gives
     * "firmwareB", while "; file: a:b" gives three parts and returns "", which fromFile reports as
     * an unexpected token.
     */
    private static String parseFileToken(String s) {
        String[] parts = s.split(":");
        return parts.length == 2 ? parts[1].trim() : "" ;
    }

    /**
     * Returns the encrypted image of the selected firmware, or null if its section was empty.
     */
    public FirmwareTransfer getFirmwareB() {
        return firmwareB;
    }

    /**
     * Returns the plain image of the selected firmware, or null if its section was empty.
     */
    public FirmwareTransfer getFirmwareA() {
        return firmwareA;
    }
}

/*
 * A serializable bean describing one kind of cloud storage; each property is a private field with
 * a plain getter and setter that stores the value as given, with no validation and no defaults
 * beyond Java's null, zero and false.
 */
package platform.com.bridatix.asp.datamodel;

import java.io.Serializable;

public class CloudStorageType implements Serializable {
	/**
	 * Fixed serial version so serialized instances stay readable after compatible edits; changing
	 * it makes previously serialized forms fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -7951634619470509789L;

    /**
     * Nothing in this code calls it directly; it gives code that creates instances reflectively a
     * public no-argument constructor, after which the setters fill the fields.
     */
    @SuppressWarnings("unused")
	public CloudStorageType() {
    }

    private String storageId;
    private String librarySource;
    private int availableVersion;
    private String mainClass;
    private String iconSrc;
    private String logoSource;
    private String name;
    private String description;
    private boolean cacheDisabled;
    private String signUpUrl;

    public String getStorageId() {
        return storageId;
    }

    public void setStorageId(String storageId) {
        this.storageId = storageId;
    }

    public String getLibrarySource() {
        return librarySource;
    }

    public void setLibrarySource(String librarySource) {
        this.librarySource = librarySource;
    }

    public int getAvailableVersion() {
        return availableVersion;
    }

    public void setAvailableVersion(int availableVersion) {
        this.availableVersion = availableVersion;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public String getIconSrc() {
        return iconSrc;
    }

    public void setIconSrc(String iconSrc) {
        this.iconSrc = iconSrc;
    }

    public String getLogoSource() {
        return logoSource;
    }

    public void setLogoSource(String logoSource) {
        this.logoSource = logoSource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCacheDisabled() {
        return cacheDisabled;
    }

    public void setCacheDisabled(boolean cacheDisabled) {
        this.cacheDisabled = cacheDisabled;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    @Override
    public String toString() {
        // Name then id in parentheses, for example "Backup (s1)" for name Backup and id s1; unset
        // fields print as null, giving "null (null)".
        return getName() + " (" + getStorageId() + ")";
    }
}

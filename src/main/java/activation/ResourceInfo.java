/*
 * Holds a resource's URL, path and name. toString writes each value after its label, "URL: ",
 * "PATH: " and "NAME: ".
 */
package activation;

public final class ResourceInfo {
    private String url;
    private String path;
    private String name;

    public ResourceInfo(String url, String path, String name, String mimeType) {
        this.url = url;
        this.path = path;
        this.name = name;
    }

    public final String toString() {
        return new StringBuffer("URL: ").append(url).append("PATH: ").append(path).append("NAME: ").append(name).toString();
    }
}

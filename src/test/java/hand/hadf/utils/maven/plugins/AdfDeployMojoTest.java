/*
 * Tests AdfDeployMojo against a temporary workspace that holds a compilable Model project and a
 * Bad project whose source cannot compile. Before each test, setUp fills the mojo's fields
 * directly, sets its private output fields by reflection and points ojdeploy at a stub script.
 * Each test then runs execute. It either checks that the artifact file is target/a-1 and exists,
 * or that a MojoExecutionException carries an exact message.
 */
package hand.hadf.utils.maven.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.project.MavenProject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdfDeployMojoTest
{
    /**
     * Gives each test a fresh root folder, so files written by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AdfDeployMojo mojo;
    private File output;

    @Before
    public void setUp() throws Exception
    {
        write("App.jws", "<workspace/>");
        write("Model/src/p/Hello.java", "package p;\npublic class Hello {}\n");
        // Uses the undeclared names x and y, so compiling the Bad project gives errors.
        write("Bad/src/Bad.java", "class Bad { int a = x; int b = y; }\n");
        mojo = new AdfDeployMojo();
        mojo.ojdeploy = new File("stubs/ojdeploy");
        mojo.profile = "ModelJar";
        mojo.workspace = new File(tmp.getRoot(), "App.jws");
        mojo.project = "Model";
        mojo.mavenProject = new MavenProject();
        mojo.mavenProject.setArtifact(new DefaultArtifact("g", "a", "1", "compile", "jar", null, new DefaultArtifactHandler("jar")));
        set("outputDirectory", new File(tmp.getRoot(), "target"));
        set("finalName", "a-1");
        tmp.newFolder("target");
        output = new File(tmp.getRoot(), "target/a-1");
    }

    /**
     * The 60 second limit turns a hung run into a failure, which matters for the second execute
     * below.
     */
    @Test(timeout = 60000)
    public void deploysProfileOfWorkspaceProject() throws Exception
    {
        mojo.execute();
        assertEquals(output, mojo.mavenProject.getArtifact().getFile());
        assertTrue(output.isFile());
        // Wraps the stub in a script that first writes 100000 zero bytes to stderr and then runs
        // the stub with the same arguments, so execute must handle a large error stream.
        mojo.ojdeploy = write("loud", "#!/bin/sh\nhead -c 100000 /dev/zero >&2\nexec " + mojo.ojdeploy.getAbsolutePath() + " \"$@\"\n");
        mojo.ojdeploy.setExecutable(true);
        // Drops info lines so the wrapped run's output is not printed.
        mojo.setLog(new SystemStreamLog() { public void info(CharSequence line) {} });
        mojo.execute();
    }

    @Test
    public void buildfileWinsOverProfileAndWorkspace() throws Exception
    {
        // Bad would fail to compile if it were used, so the success below shows that the
        // buildfile's project Model is used instead.
        mojo.project = "Bad";
        String build = "<ojdeploy-build><deploy><parameter name=\"workspace\" value=\"App.jws\"/>"
                + "<parameter name=\"profile\" value=\"ModelJar\"/><parameter name=\"project\" value=\"Model\"/>"
                + "<parameter name=\"outputfile\" value=\"%s\"/></deploy></ojdeploy-build>";
        mojo.buildfile = write("build.xml", String.format(build, "target/other"));
        // The buildfile writes to target/other, but the mojo looks for target/a-1 from
        // outputDirectory and finalName.
        assertFails("The output file \"" + output + "\" not found.");
        mojo.buildfile = write("build.xml", String.format(build, "target/a-1"));
        mojo.execute();
        assertEquals(output, mojo.mavenProject.getArtifact().getFile());
        assertTrue(output.isFile());
        // A plain file given as outputDirectory must be rejected.
        File notFolder = tmp.newFile("notFolder");
        set("outputDirectory", notFolder);
        assertFails("The output path \"" + notFolder + "\" illegal. ");
    }

    @Test
    public void compileErrorsAndFailuresStopTheBuild() throws Exception
    {
        mojo.project = "Bad";
        assertFails("Compile errors detected, process stop.");
        // With the output file already present, the missing project must still be reported as an
        // ojdeploy failure.
        output.createNewFile();
        mojo.project = "Missing";
        assertFails("ojdeploy failed, process stop.");
    }

    @Test
    public void argumentErrors() throws Exception
    {
        File ojdeploy = mojo.ojdeploy;
        mojo.ojdeploy = null;
        assertFails("argument not matched, ojdeploy is required.");
        mojo.ojdeploy = ojdeploy;
        mojo.workspace = null;
        assertFails("argument not matched, (workspace, profile) is required when no buildfile found.");
    }

    /**
     * Passes only if execute throws MojoExecutionException with exactly this message; finishing
     * normally fails the test.
     */
    private void assertFails(String message)
    {
        try {
            mojo.execute();
            fail("no MojoExecutionException");
        } catch (MojoExecutionException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private File write(String path, String text) throws IOException
    {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Sets a private AdfDeployMojo field by reflection; it is used for outputDirectory and
     * finalName.
     */
    private void set(String name, Object value) throws Exception
    {
        Field field = AdfDeployMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }
}

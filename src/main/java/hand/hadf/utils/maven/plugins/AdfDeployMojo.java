package hand.hadf.utils.maven.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Goal which runs ojdeploy and attaches its output as the project artifact.
 * 
 * @goal deploy
 * @phase package
 *
 */
public class AdfDeployMojo extends AbstractMojo
{
    /**
     * Location of the ojdeploy.exe.
     * 
     * @parameter
     * @optional
     */
    public File ojdeploy;
    
    /**
     * The Profile of adf project.
     * 
     * @parameter
     * @optional
     */
    public String profile;
    
    /**
     * The name of workspace.
     * 
     * @parameter
     * @optional
     */
    public File workspace;
    
    /**
     * The name of project in workspace.
     * 
     * @parameter
     * @optional
     */
    public String project;
    
    
    /**
     * The path of buildfile(oj project).
     * 
     * @parameter
     * @optional
     */
    public File buildfile;
    
    
    /**
     * @parameter expression="${project}"
     * @required
     */
    public MavenProject mavenProject;
    
    /**
     * @parameter expression="${project.build.directory}"
     * @required
     * @readonly
     */
    private File outputDirectory;
    
    /**
     * @parameter expression="${project.build.finalName}"
     * @required
     */
    private String finalName;
    
    public void execute()
    throws MojoExecutionException
    {
        String command = null;
        // Nothing runs unless ojdeploy points to an existing file.
        if(ojdeploy != null && ojdeploy.isFile()){
            command = ojdeploy.getAbsolutePath();
            // A buildfile that exists takes precedence, and profile, workspace and project are
            // then ignored.
            if(buildfile != null && buildfile.isFile()){
                command = command + " -buildfile ";
                command = command + buildfile.getAbsolutePath();
            } else if (profile != null && workspace != null && workspace.isFile()){
                command = command + " -profile ";
                command = command + profile;
                command = command + " -workspace ";
                command = command + workspace.getAbsolutePath();
                // Without a project, ojdeploy gets only the profile and workspace.
                if(project != null){
                    command = command + " -project ";
                    command = command + project; 
                }
                command = command + " -outputfile ";
                // This path must match the one attached as the artifact below, built the same way
                // from the output directory and finalName.
                command = command + this.outputDirectory.getAbsolutePath() + System.getProperties().getProperty("file.separator") + finalName;
            } else {
                throw new MojoExecutionException("argument not matched, (workspace, profile) is required when no buildfile found.");
            }
            try {
                this.getLog().info("Command: " + command);
                // The command string is split on spaces, so each path and value must hold no spaces
                // to stay a single argument. The error stream is read along with the output.
                Process proc = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
                BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));  
                String line = br.readLine();
                while(line != null){
                    this.getLog().info(line);
                    // a non-zero count in front of the word "errors" stops the build
                    String[] resInfo = line.split(" ");
                    for(int i=0;i<resInfo.length;i++){
                        if(resInfo[i].equals("errors")){
                            if(i>0 && Integer.parseInt(resInfo[i-1]) > 0){
                                proc.destroy();
                                throw new MojoExecutionException("Compile errors detected, process stop.");
                            }
                        }
                    }
                    line = br.readLine();
                }
                br.close();
                // The output has already been read to the end here, so this only waits for the
                // exit; a failed ojdeploy stops the build.
                if(proc.waitFor() != 0){
                    throw new MojoExecutionException("ojdeploy failed, process stop.");
                }
                if(this.outputDirectory != null && this.outputDirectory.isDirectory()){
                    // The artifact file is set only when it exists.
                    File artifact = new File(this.outputDirectory.getAbsolutePath() + System.getProperties().getProperty("file.separator") + finalName);
                    if(!artifact.exists()){
                        throw new MojoExecutionException("The output file \"" + artifact + "\" not found.");
                    }
                    this.mavenProject.getArtifact().setFile(artifact);
                } else {
                    throw new MojoExecutionException("The output path \"" + this.outputDirectory + "\" illegal. ");
                }
            } catch (IOException e){
                throw new MojoExecutionException(e.getMessage());
            } catch (InterruptedException e) {
                throw new MojoExecutionException(e.getMessage());
            }
            
            
        } else {
            throw new MojoExecutionException("argument not matched, ojdeploy is required.");
        }
        
        
        
    }
}

// Stand-in for npm's npm-cli.js in the script-debug pack: hands on to the npm installed on this machine.
require('child_process').spawnSync('npm', process.argv.slice(2), {stdio: 'inherit'});

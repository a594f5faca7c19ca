document.getElementById('message').innerHTML = 'The script hello.js has run.';

// Loader stub that ScriptWriter writes into a page, replacing the placeholder words in the line
// below with the ScriptLoader servlet's path and a one-time key. The script that ScriptLoader
// serves for the key is then loaded and run in place, before the rest of the page is parsed.
document.write("<script type='text/javascript' src='script_loader_url?key=script_key'></scr" + "ipt>");
